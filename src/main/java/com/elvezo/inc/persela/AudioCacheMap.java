/*
 * Holds per-uri CacheItem records in a HashMap and answers the AudioCacheStore queries from them.
 * Setters go through item(), which adds a record for a new uri, while getters go through
 * getItem(), which does not. Status changes reach the one listener. toJson and fromJson give the
 * file form, and writeToParcel and CREATOR give the parcel form; both carry the same four fields
 * per uri.
 */
package com.elvezo.inc.persela;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache kept in memory: a CacheItem per uri. It travels to and from AudioCacheSaver and
 * AudioCacheLoader as a parcel, without its listener. The setters create the item of a uri they
 * do not know yet.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<>();
	/**
	 * Set by setListener. Neither the JSON nor the parcel form carries it, so a rebuilt map has
	 * none until one is set again.
	 */
	private CacheListener listener;

	private CacheItem item(final String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(final String uri) {
		CacheItem item = items.get(uri);
		// A uri with no record gets a fresh empty CacheItem that is not stored, so reads never add
		// entries and contains stays false.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.elvezo.inc.persela/cache").getPath();
	}

	@Override
	public void setListener(final CacheListener cacheListener) {
		listener = cacheListener;
	}

	@Override
	public void setProgress(final String uri, final int progress) {
		item(uri).progress = progress;
	}

	@Override
	public void setState(final String uri, final int progress, final CacheItem.Status status) {
		// Progress is set before status, so a listener woken by the status change sees the new
		// progress.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public void setStatus(final String uri, final CacheItem.Status status) {
		CacheItem item = item(uri);
		// The listener hears only real changes: setting DOWNLOADING twice notifies once.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public void setFilePath(final String uri, final String path) {
		item(uri).path = path;
	}

	@Override
	public void setAvailable(final String uri, final boolean available) {
		item(uri).available = available;
	}

	@Override
	public boolean contains(final String uri) {
		// True for any uri a setter has touched, even one whose file is not available.
		return items.containsKey(uri);
	}

	@Override
	public boolean isInCache(final String uri) {
		return getItem(uri).available;
	}

	@Override
	public CacheItem.Status getStatus(final String uri) {
		return getItem(uri).status;
	}

	@Override
	public String getFilePath(final String uri) {
		return getItem(uri).path;
	}

	/**
	 * The SHA-1 of the uri in hex: one name per uri, of a length every file system takes.
	 */
	@Override
	public String getLocalName(final String uri) {
		try {
			// A SHA-1 digest is 20 bytes. Read as a positive number and padded to 40 hex digits, a
			// digest starting with a zero byte still gives 40 characters.
			return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(uri.getBytes())));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String createFilePath(final String uri) {
		return getCacheFolder() + "/" + getLocalName(uri);
	}

	/**
	 * The items as a JSON object keyed by uri, the form AudioCacheSaver writes.
	 */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// Status is stored by enum name so that fromJson can restore it with valueOf.
			json.put(entry.getKey(), new JSONObject()
					.put("available", item.available)
					.put("status", item.status.name())
					.put("progress", item.progress)
					.put("path", item.path));
		}
		return json;
	}

	static AudioCacheMap fromJson(final JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
			String uri = uris.next();
			// Each getter here throws JSONException when its field is missing or of the wrong
			// type, which fails the whole load.
			JSONObject value = json.getJSONObject(uri);
			CacheItem item = map.item(uri);
			item.available = value.getBoolean("available");
			item.status = CacheItem.Status.valueOf(value.getString("status"));
			item.progress = value.getInt("progress");
			item.path = value.getString("path");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The count goes first so CREATOR knows how many entries follow. Each entry's fields must
		// stay in the order CREATOR reads them.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeInt(item.available ? 1 : 0);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeString(item.path);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.item(in.readString());
				item.available = in.readInt() != 0;
				item.status = CacheItem.Status.valueOf(in.readString());
				item.progress = in.readInt();
				item.path = in.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
