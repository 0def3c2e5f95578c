package com.elvezo.inc.persela;

/**
 * A live stream's status, as its SHOUTcast status page tells it. {@link #empty()} stands for
 * "no stream info" and is one shared instance.
 */
public class TrackInfo {

	/**
	 * Every empty() call returns this one object, so callers can compare it by identity. Its
	 * counts are 0 and its title is "".
	 */
	private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	/**
	 * The arguments follow the status page's comma order, from current listeners to song title.
	 */
	TrackInfo(final int currentListeners, final int online, final int peakListeners, final int maxListeners,
			final int uniqueListeners, final int bitrate, final String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static TrackInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
