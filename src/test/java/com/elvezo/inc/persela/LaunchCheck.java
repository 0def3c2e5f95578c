/*
 * Launches MainActivity with a MAIN/LAUNCHER intent, reads the labels its list shows, then clicks
 * the first row and follows the activity that click starts. For the second screen it binds
 * AudioService by hand through Screens, then builds the screen from the exact intent the click
 * produced. It delivers the queued service starts before reading the rows, so the titles checked
 * are those present after the service has handled them.
 */
package com.elvezo.inc.persela;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the manifest's launcher, lists its screens and opens the first one.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchCheck {

	@Test
	public void opensTheLauncherAndTheTracksScreen() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Casts the first child of the content frame straight to ListView, so the launcher's
		// layout must put its list directly there.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		List<String> screens = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			screens.add(list.getItemAtPosition(i).toString());
		}
		System.out.println("Launcher lists: " + screens);
		assertEquals(List.of("Tracks", "Live Radio", "Playlist"), screens);

		list.performItemClick(null, 0, 0);
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Audio278978.class.getName(), opened.getComponent().getClassName());
		// The binder is registered before the screen is built, so any bind made during setup() can
		// find it.
		AudioService service = Screens.bindAudioService();
		Audio278978 screen = Robolectric.buildActivity(Audio278978.class, opened).setup().get();
		Screens.deliver(service);
		System.out.println(screen.getTitle() + " lists: " + Screens.rows(screen));
		assertEquals(List.of("Low Tone", "Middle Tone", "High Tone"), Screens.rows(screen));
	}
}
