// Stand-in for Universal Image Loader's FailReason: why a picture could not be shown.
package com.nostra13.universalimageloader.core.assist;

public class FailReason {
	private final String type;
	private final Throwable cause;

	public FailReason(String type, Throwable cause) {
		this.type = type;
		this.cause = cause;
	}

	@Override
	public String toString() {
		return cause == null ? type : type + ": " + cause;
	}
}
