package edu.down.viking.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import edu.down.viking.dao.Dao;
import edu.down.viking.entity.FileState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads city packages, one thread each. The intent extra "flag" says what to do:
 * "startState" starts (or resumes) the download of the "fileState" extra, "setState" pauses it
 * (fileState.state -1) or resumes it (state 1), "stop" stops every download and the service.
 * Progress goes out as the broadcast "updateUI" with "url" and the int "completeSize" (bytes so
 * far, -1 on failure). A finished package is unpacked into files/pellarix/&lt;en_name&gt;/ and
 * recorded as downloaded before its last broadcast, whose completeSize equals fileSize.
 * The UI keeps at most two downloads running.
 */
public class DownloadService extends Service
{
	private static final String TAG = "DownloadService";

	/** Running downloads by url; static, as every start may reach a new instance of the service. */
	private static final Map<String, DownloadThread> downloads = new HashMap<String, DownloadThread>();

	private Dao dao;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		dao = new Dao(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String flag = intent.getStringExtra("flag");
		FileState fileState = (FileState) intent.getSerializableExtra("fileState");
		if ("startState".equals(flag))
		{
			start(fileState);
		}
		else if ("setState".equals(flag))
		{
			if (fileState.state == -1)
			{
				synchronized (downloads)
				{
					DownloadThread thread = downloads.get(fileState.url);
					if (thread != null)
					{
						// Only a flag: the thread stops after its current read, then records state
						// -1 and its bytes itself.
						thread.paused = true;
					}
				}
			}
			else
			{
				start(fileState);
			}
		}
		else if ("stop".equals(flag))
		{
			synchronized (downloads)
			{
				for (DownloadThread thread : downloads.values())
				{
					thread.paused = true;
				}
			}
			// The threads keep running until their current read returns; each then records its
			// progress as paused.
			stopSelf();
		}
		// Not restarted after the process is killed; each download stays as last recorded.
		return START_NOT_STICKY;
	}

	/**
	 * Starts a thread for the download unless one is running for it already. A thread that is
	 * still winding down after a pause is waited for by the new one.
	 */
	private void start(FileState fileState)
	{
		synchronized (downloads)
		{
			DownloadThread previous = downloads.get(fileState.url);
			// A paused thread is replaced, and the new one joins it first, so two threads never
			// write the same file at once.
			if (previous != null && !previous.paused)
			{
				return;
			}
			DownloadThread thread = new DownloadThread(fileState, previous);
			downloads.put(fileState.url, thread);
			thread.start();
		}
	}

	private void sendProgress(String url, int completeSize)
	{
		Intent intent = new Intent("updateUI");
		intent.putExtra("url", url);
		intent.putExtra("completeSize", completeSize);
		sendBroadcast(intent);
	}

	private void record(String url, int state, int completeSize)
	{
		FileState fileState = new FileState();
		fileState.url = url;
		fileState.state = state;
		fileState.completeSize = completeSize;
		dao.updateFileDownState(Collections.singletonList(fileState));
	}

	/**
	 * Unpacks the package into dir; entries keep their paths, a flat package gives flat files.
	 */
	private void unzip(File zip, File dir) throws IOException
	{
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try
		{
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null)
			{
				File file = new File(dir, entry.getName());
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				// Parents are made for entries that come before their directory entry, or that
				// have none.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try
				{
					int n;
					// read returns -1 at the end of the current entry, not of the whole zip.
					while ((n = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, n);
					}
				}
				finally
				{
					out.close();
				}
			}
		}
		finally
		{
			in.close();
		}
	}

	class DownloadThread extends Thread
	{
		/** set to pause or stop: the thread ends after its current read and keeps the bytes */
		volatile boolean paused;
		private final String url;
		private final String en_name;
		private final int fileSize;
		private final int startSize;
		private final DownloadThread previous;

		DownloadThread(FileState fileState, DownloadThread previous)
		{
			// The values are copied: the entry itself stays the screen's.
			url = fileState.url;
			en_name = fileState.en_name;
			fileSize = fileState.fileSize;
			startSize = fileState.completeSize;
			this.previous = previous;
		}

		@Override
		public void run()
		{
			// The partial package is files/download/<en_name>.zip and is kept across pauses.
			File dir = new File(getFilesDir(), "download");
			dir.mkdirs();
			File file = new File(dir, en_name + ".zip");
			int completeSize = 0;
			boolean finished = false;
			try
			{
				if (previous != null)
				{
					previous.join();
				}
				// Resumes from the bytes both the screen and the partial file hold.
				completeSize = (int) Math.min(startSize, file.length());
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				// With startSize 500000 and a file of 300000 bytes, this asks for bytes=300000-.
				if (completeSize > 0)
				{
					conn.setRequestProperty("Range", "bytes=" + completeSize + "-");
				}
				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK)
				{
					// 200 means the server ignored the range and sends the whole body, so writing
					// restarts at 0.
					completeSize = 0;
				}
				else if (code != HttpURLConnection.HTTP_PARTIAL)
				{
					conn.disconnect();
					throw new IOException("HTTP " + code + " for " + url);
				}
				InputStream in = conn.getInputStream();
				RandomAccessFile out = new RandomAccessFile(file, "rw");
				try
				{
					// Cuts the file at the resume point. Bytes past it are dropped, and after a
					// 200 that is all of them.
					out.setLength(completeSize);
					out.seek(completeSize);
					byte[] buffer = new byte[8192];
					int n;
					int percent = -1;
					// The flag is checked before every read, so a pause ends the loop within one
					// read.
					while (!paused)
					{
						if ((n = in.read(buffer)) == -1)
						{
							finished = true;
							break;
						}
						out.write(buffer, 0, n);
						completeSize += n;
						// Progress goes out once per percent; the size of the whole package only
						// once it is unpacked.
						int now = fileSize > 0 ? (int) ((long) completeSize * 100 / fileSize) : 0;
						// now is the whole percent: 1000000 of 4000000 bytes gives 25. The long
						// product keeps sizes over 21474836 bytes from overflowing.
						if (now != percent && completeSize != fileSize)
						{
							percent = now;
							sendProgress(url, completeSize);
						}
					}
				}
				finally
				{
					out.close();
					in.close();
					conn.disconnect();
				}
				// A pause that came after the last bytes still finishes the package.
				if (!finished && completeSize != fileSize)
				{
					// No remove() here: the entry stays in the map, marked paused, so the next
					// start joins this thread.
					record(url, -1, completeSize);
					sendProgress(url, completeSize);
					return;
				}
				// The file was closed above before it is unpacked.
				unzip(file, new File(getFilesDir(), "pellarix" + File.separator + en_name));
				file.delete();
				// Recorded before the last broadcast, so a screen that reads Dao on receiving it
				// finds state 0.
				record(url, 0, completeSize);
				remove();
				sendProgress(url, completeSize);
			}
			catch (Exception e)
			{
				Log.e(TAG, "download failed: " + url, e);
				// Any failure, unpacking included, drops the partial file and resets the city to
				// not downloaded with no bytes.
				file.delete();
				record(url, 2, 0);
				remove();
				sendProgress(url, -1);
			}
		}

		private void remove()
		{
			synchronized (downloads)
			{
				// A newer thread for the same url may already be in the map; only this thread's
				// own entry is removed.
				if (downloads.get(url) == this)
				{
					downloads.remove(url);
				}
			}
		}
	}
}
