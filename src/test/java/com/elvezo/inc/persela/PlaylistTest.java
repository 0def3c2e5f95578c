/*
 * Checks Playlist navigation and AudioItem parceling on small lists built by playlist(). It walks
 * next and previous past both ends under each repeat mode and lets a shuffled order run until next
 * refuses. It also writes an item to a Parcel and reads it back.
 */
package com.elvezo.inc.persela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Items are named track_0.ogg, track_1.ogg and so on; repeatMode is set after construction and
	 * is the only setting changed.
	 */
	private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			items.add(new AudioItem("track_" + i + ".ogg", "Track " + i, "", AudioItem.Type.AUDIO));
		}
		Playlist playlist = new Playlist(items);
		playlist.repeatMode = repeatMode;
		return playlist;
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
		// OFF starts at 0: previous fails, two nexts reach 2, and a third is refused, leaving the
		// index at 2.
		Playlist off = playlist(3, Playlist.RepeatMode.OFF);
		assertFalse(off.previous());
		assertTrue(off.next(Playlist.Trigger.COMPLETION));
		assertTrue(off.next(Playlist.Trigger.MANUAL));
		assertFalse(off.next(Playlist.Trigger.COMPLETION));
		assertEquals(2, off.getCurrentIndex());

		// ALL_TRACKS wraps both ways: previous from 0 lands on 2, and next from 2 lands on 0.
		Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());
		assertTrue(all.next(Playlist.Trigger.COMPLETION));
		assertEquals(0, all.getCurrentIndex());

		// ONE_TRACK replays index 2 on COMPLETION, refuses a MANUAL next at the last track, and
		// still lets previous move to 1.
		Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(2);
		assertTrue(one.next(Playlist.Trigger.COMPLETION));
		assertEquals(2, one.getCurrentIndex());
		assertFalse(one.next(Playlist.Trigger.MANUAL));
		assertTrue(one.previous());
		assertEquals(1, one.getCurrentIndex());

		// An empty list reports index -1 and refuses next.
		Playlist empty = playlist(0, Playlist.RepeatMode.ALL_TRACKS);
		assertEquals(-1, empty.getCurrentIndex());
		assertFalse(empty.next(Playlist.Trigger.MANUAL));
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndPlaysEveryTrackOnce() {
		Playlist shuffled = playlist(10, Playlist.RepeatMode.OFF);
		shuffled.setCurrentIndex(4);
		// A screen sets the saved play order without shuffling first.
		shuffled.playOrder = Playlist.PlayOrder.SHUFFLE;
		// Records the index before each next until next returns false. Ten entries that are all
		// distinct mean each of the ten tracks played once, starting from index 4.
		Set<Integer> played = new HashSet<>();
		List<Integer> order = new ArrayList<>();
		do {
			played.add(shuffled.getCurrentIndex());
			order.add(shuffled.getCurrentIndex());
		} while (shuffled.next(Playlist.Trigger.MANUAL));
		assertEquals(10, order.size());
		assertEquals(10, played.size());
		assertTrue(shuffled.previous());
		// From the last track in shuffle order, previous must return to order.get(8), the one
		// played before it, not to a neighbouring index.
		assertEquals((int) order.get(8), shuffled.getCurrentIndex());
	}

	@Test
	public void audioItemSurvivesAParcelRoundTrip() {
		AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "A stream", AudioItem.Type.LIVE);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "2001";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel before reading; otherwise createFromParcel would start at the end of
		// the written data.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals("http://127.0.0.1/live", copy.uri);
		assertEquals("Live", copy.title);
		assertEquals("A stream", copy.description);
		assertEquals("Artist", copy.artist);
		assertEquals("Album", copy.album);
		assertEquals("2001", copy.year);
		assertTrue(copy.type.isLive());
	}
}
