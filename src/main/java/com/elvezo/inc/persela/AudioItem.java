package com.elvezo.inc.persela;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled file (a path under the playlist's assets folder, with no
 * scheme), a file on the web, or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track types of the resource arrays ("audio", "live", "playlist").
	 */
	public enum Type {
		/**
		 * The names are matched to the resource strings ignoring case, and parcelled by name.
		 */
		AUDIO, LIVE, PLAYLIST;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * Maps a resource array's type string; anything unknown is a plain audio track.
		 */
		static Type fromName(final String name) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return AUDIO;
		}
	}

	/**
	 * Shared by every caller of empty(), and its fields are public, so a change to it shows
	 * everywhere.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

	public String uri;
	public String title;
	public String description;
	/**
	 * These default to empty strings, never null, until set.
	 */
	public String artist = "";
	public String album = "";
	public String year = "";
	public Type type;

	public AudioItem(final String uri, final String title, final String description, final Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		// No scheme means a bundled path such as "intro.mp3". A null or empty uri is not an asset.
		return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
	}

	public boolean isShareableUri() {
		String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
		// Only http and https, in any case. A null uri gives a null scheme and fails both.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	public boolean isDownloadable() {
		// Live streams are never downloadable.
		return isShareableUri() && !type.isLive();
	}

	public boolean isSameTrack(final AudioItem other) {
		// Compared by uri only. An item with a null uri matches nothing, though areSame still
		// treats two nulls as the same.
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(final AudioItem a, final AudioItem b) {
		return a == b || (a != null && a.isSameTrack(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			// The type stays null until it is read last, in the same order writeToParcel wrote it.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// Unlike fromName, valueOf throws on an unknown name.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
