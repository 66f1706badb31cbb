package edu.down.viking.entity;

import java.io.Serializable;

/**
 * One city of the catalogue and the state of its package download: 0 downloaded, 1 downloading,
 * -1 paused, 2 not downloaded, 3 waiting. Rows come from Dao; the download screen passes it to
 * DownloadService as the intent extra "fileState".
 */
public class FileState implements Serializable
{
	/**
	 * Fixed, so a serialized entry still reads back after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * One of the five values listed above. DownloadService and Dao write 0, -1 and 2.
	 */
	public int state;
	public String en_name;
	public String zh_name;
	/** the package's download_url, which also names the download in the "updateUI" broadcasts */
	public String url;
	public String country;
	public String modified_at;
	public String city_cover_pic;
	/** bytes downloaded so far */
	public int completeSize;
	/** bytes of the whole package */
	public int fileSize;
}
