package com.elvezo.inc.persela;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, which of them is current and the order they are played in. Playlists
 * are made by a {@link PlaylistExpander} and kept as JSON files by a {@link PlaylistLoader}.
 */
public class Playlist {

	public enum PlayOrder {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * What asks for another track: the user, or the player at the end of a track.
	 */
	public enum Trigger {
		MANUAL, COMPLETION
	}

	/**
	 * How a screen's playlist is made from its tracks.
	 */
	public enum Expansion {
		AUTOMATIC
	}

	public String id;
	/** The class name of the screen that made the playlist. */
	public String source;
	public String title;
	public String author;
	public String description;
	public String image;
	/** The assets folder of the bundled tracks. */
	public String folder;
	public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State state = AudioService.State.Stopped;

	private final List<AudioItem> items;
	private int currentIndex;
	/** The indexes in shuffled order, the current track first; made when first needed. */
	private List<Integer> shuffled;

	Playlist(final List<AudioItem> items) {
		this.items = items;
		// -1 marks no current track; an empty playlist never has one.
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * True when one of the tracks is a playlist of its own, to be fetched and expanded.
	 */
	public static boolean isExpandable(final Context context, final int typesArrayRes, final int filesArrayRes) {
		String[] types = context.getResources().getStringArray(typesArrayRes);
		String[] files = context.getResources().getStringArray(filesArrayRes);
		for (int i = 0; i < files.length; i++) {
			// The types array is indexed by the files array, so it must be at least as long.
			if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public static void sync() {
		// Playlists are shared objects, so there is nothing to sync.
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	/** The track at index, or null when there is none. */
	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(final int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * There is no range check. An index outside the tracks leaves no current item, and
	 * getCurrentItem gives null.
	 */
	public void setCurrentIndex(final int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(final int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist (same id), whatever its tracks. */
	public boolean isSameAs(final Playlist playlist) {
		return playlist != null && TextUtils.equals(id, playlist.id);
	}

	/** The same tracks in the same order. */
	public boolean hasSameTracks(final Playlist playlist) {
		if (playlist == null || playlist.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!TextUtils.equals(getUri(i), playlist.getUri(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean isIdenticalTo(final Playlist playlist) {
		return isSameAs(playlist) && hasSameTracks(playlist);
	}

	/**
	 * Makes a new shuffled order of all the tracks, played when playOrder is SHUFFLE. The current
	 * track stays current and comes first, so the others all follow it once.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			// The Integer argument removes the value currentIndex. remove(int) would remove by
			// position.
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffled = order;
	}

	/**
	 * Moves to the next track of the play order. At the end ALL_TRACKS starts again, OFF stays;
	 * with ONE_TRACK the end of a track (COMPLETION) keeps the same track, to be played again.
	 *
	 * @return whether there is a track to play: the one moved to, or the same one replayed
	 */
	public boolean next(final Trigger trigger) {
		if (repeatMode == RepeatMode.ONE_TRACK && trigger == Trigger.COMPLETION) {
			// The index is unchanged. This is false only when there is no current track.
			return isValidIndex(currentIndex);
		}
		return move(1);
	}

	/**
	 * Moves to the previous track of the play order; at the start only ALL_TRACKS goes round.
	 *
	 * @return whether it moved
	 */
	public boolean previous() {
		return move(-1);
	}

	private boolean move(final int step) {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		// The shuffled order is made on the first move in SHUFFLE and kept until shuffle() is
		// called again.
		if (playOrder == PlayOrder.SHUFFLE && shuffled == null) {
			shuffle();
		}
		List<Integer> order = playOrder == PlayOrder.SHUFFLE ? shuffled : null;
		// The position is in the play order. With no current track (-1), a step of 1 gives 0, the
		// first track of that order.
		int position = (order != null ? order.indexOf(currentIndex) : currentIndex) + step;
		if (position < 0 || position >= size) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// With 5 tracks, position 5 wraps to 0 and position -1 wraps to 4.
			position = (position + size) % size;
		}
		// In shuffle order, the position maps back to the track's index in items.
		currentIndex = order != null ? order.get(position) : position;
		return true;
	}

	/**
	 * Makes a playlist from a screen's track arrays: straight from them ({@link #build()}), or
	 * with each "playlist" track, an M3U file on the web, fetched and replaced by its entries
	 * ({@link #expand}).
	 */
	public static class PlaylistExpander {

		public String playlistId;
		public Expansion expansion = Expansion.AUTOMATIC;
		public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		public String title;
		public String author;
		public String description;
		public String image;

		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		private Playlist result;
		/**
		 * Volatile because cancel() writes it from another thread.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(final Context context) {
		}

		public PlaylistExpander(final String id, final String source) {
			playlistId = id;
			activityClassName = source;
		}

		public PlaylistExpander fromResources(final Context context, final int filesArrayRes,
				final int titlesArrayRes, final int descriptionsArrayRes, final int typesArrayRes) {
			Resources resources = context.getResources();
			files = resources.getStringArray(filesArrayRes);
			titles = resources.getStringArray(titlesArrayRes);
			descriptions = resources.getStringArray(descriptionsArrayRes);
			types = resources.getStringArray(typesArrayRes);
			return this;
		}

		/**
		 * The playlist of the tracks read by fromResources, as they are (none if it was not called).
		 */
		public Playlist build() {
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; files != null && i < files.length; i++) {
				// The four arrays are read in parallel. Titles, descriptions and types must be at
				// least as long as files.
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
			}
			return make(items);
		}

		/**
		 * Fetches each "playlist" track and puts its entries in its place; the other tracks pass
		 * through. getResult() then gives the playlist, or null when a fetch failed or it was
		 * cancelled.
		 */
		public PlaylistExpander expand(final String[] files, final String[] titles,
				final String[] descriptions, final String[] types) {
			List<AudioItem> items = new ArrayList<>();
			setState(PlaylistLoader.LoaderState.RUNNING);
			try {
				// Cancellation is checked before each track. A fetch under way is broken off by
				// cancel() itself.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.Type type = AudioItem.Type.fromName(types[i]);
					if (type == AudioItem.Type.PLAYLIST) {
						// The playlist track's own title and description are not used; only its
						// entries are.
						items.addAll(fetchEntries(files[i]));
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
				// After a cancel, result stays null.
				if (!isCancelled()) {
					result = make(items);
				}
				// setState keeps CANCELLED if cancel() came first.
				setState(PlaylistLoader.LoaderState.DONE);
			} catch (IOException e) {
				e.printStackTrace();
				// When cancel() disconnects a fetch, the IOException lands here, but the state
				// stays CANCELLED. result stays null in both cases.
				setState(PlaylistLoader.LoaderState.FAILED);
			}
			return this;
		}

		public Playlist getResult() {
			return result;
		}

		/** May be called from another thread; a fetch under way is broken off. */
		public synchronized void cancel() {
			// Synchronized with setState, so no later state change can undo the cancel.
			state = PlaylistLoader.LoaderState.CANCELLED;
			HttpURLConnection running = connection;
			if (running != null) {
				// Disconnecting makes a read blocked in fetchEntries throw an IOException.
				running.disconnect();
			}
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		private synchronized void setState(final PlaylistLoader.LoaderState newState) {
			// CANCELLED is final: no later state replaces it.
			if (state != PlaylistLoader.LoaderState.CANCELLED) {
				state = newState;
			}
		}

		private Playlist make(final List<AudioItem> items) {
			Playlist playlist = new Playlist(items);
			playlist.id = playlistId;
			playlist.source = activityClassName;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.image = image;
			// The bundled tracks are in the assets folder named by the id, e.g. "Audio278978/...".
			int slash = playlistId != null ? playlistId.indexOf('/') : -1;
			playlist.folder = slash > 0 ? playlistId.substring(0, slash) : null;
			playlist.playOrder = playOrder;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		/**
		 * Reads an M3U file: an "#EXTINF:duration,Title" line gives the title of the entry that
		 * follows (else its file name); entries may be relative to the file's URL.
		 */
		private List<AudioItem> fetchEntries(final String m3uUrl) throws IOException {
			List<AudioItem> entries = new ArrayList<>();
			URL base = new URL(m3uUrl);
			HttpURLConnection http = (HttpURLConnection) base.openConnection();
			// Kept so that cancel() can disconnect it from another thread.
			connection = http;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
				String line;
				String entryTitle = null;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// "#EXTINF:123,Artist - Song" gives "Artist - Song". A line without a
						// comma gives null, so the file name is used instead.
						entryTitle = line.indexOf(',') != -1 ? line.substring(line.indexOf(',') + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Relative lines are resolved against the M3U file's URL: "b.mp3" in
						// .../lists/a.m3u becomes .../lists/b.mp3.
						String uri = new URL(base, line).toString();
						if (TextUtils.isEmpty(entryTitle)) {
							entryTitle = Uri.parse(uri).getLastPathSegment();
						}
						entries.add(new AudioItem(uri, entryTitle, "", AudioItem.Type.AUDIO));
						// Cleared so that a title applies only to the entry right after it.
						entryTitle = null;
					}
				}
			} finally {
				http.disconnect();
			}
			return entries;
		}
	}

	/**
	 * Keeps a playlist as a JSON file in the app's files.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/** May be set to CANCELLED from another thread. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was last written, in milliseconds since the epoch. */
		public long lastModified;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist saved under filename.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(final Context context, final String filename) throws IOException {
			// A loader cancelled before it starts reads nothing and keeps its state.
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				lastModified = context.getFileStreamPath(filename).lastModified();
				playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
				// A cancel during the read keeps CANCELLED, although the playlist is already set.
				if (state != LoaderState.CANCELLED) {
					state = LoaderState.DONE;
				}
			} catch (JSONException e) {
				// JSON errors come out as IOException, so callers handle one exception type.
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public Playlist getPlaylist(final Context context) {
			return playlist;
		}

		public void save(final Context context, final String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				// The JSON is built before the file is opened. openFileOutput empties the file, so
				// a JSONException leaves the old file intact.
				byte[] data = toJson(playlist).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		private static JSONObject toJson(final Playlist playlist) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist)
						.put("album", item.album).put("year", item.year).put("type", item.type.name()));
			}
			// JSONObject.put with a null value leaves the key out. fromJson reads such keys back
			// as null through optString(name, null).
			return new JSONObject().put("id", playlist.id).put("source", playlist.source)
					.put("title", playlist.title).put("author", playlist.author)
					.put("description", playlist.description).put("image", playlist.image)
					.put("folder", playlist.folder).put("playOrder", playlist.playOrder.name())
					.put("repeatMode", playlist.repeatMode.name())
					.put("currentIndex", playlist.currentIndex).put("items", items);
		}

		private static Playlist fromJson(final JSONObject json) throws JSONException {
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				// optString without a fallback gives "" for a missing key, so item fields saved as
				// null come back as "". The type must be the name of an AudioItem.Type constant.
				AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
						o.optString("description"), AudioItem.Type.valueOf(o.getString("type")));
				item.artist = o.optString("artist");
				item.album = o.optString("album");
				item.year = o.optString("year");
				items.add(item);
			}
			Playlist playlist = new Playlist(items);
			playlist.id = json.optString("id", null);
			playlist.source = json.optString("source", null);
			playlist.title = json.optString("title", null);
			playlist.author = json.optString("author", null);
			playlist.description = json.optString("description", null);
			playlist.image = json.optString("image", null);
			playlist.folder = json.optString("folder", null);
			// Enum names are stored as text, so renaming a constant makes saved files unreadable.
			// playOrder, repeatMode and currentIndex must be present.
			playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			// currentIndex is taken as saved and is not checked against the tracks.
			playlist.currentIndex = json.getInt("currentIndex");
			return playlist;
		}
	}
}
