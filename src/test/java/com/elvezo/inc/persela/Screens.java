package com.elvezo.inc.persela;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Joins a screen to its services as the device does; Robolectric starts and binds none by itself.
 */
final class Screens {

	private Screens() {
	}

	/** Creates AudioService, whose tracks each last a second, and hands its binder to the screens. */
	static AudioService bindAudioService() {
		// Every track lasts 1000 ms and is prepared at once, as in AudioServiceTest.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// Any bindService to AudioService from the app now connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
		return service;
	}

	/**
	 * Passes the intents started so far for AudioService on to it and runs what they posted.
	 * Returns the intents started for other services.
	 */
	static List<Intent> deliver(final AudioService service) {
		List<Intent> others = new ArrayList<>();
		// Each call takes an intent off the queue, so the loop ends once none is left.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
				// Idled after each command, so one command's effects are done before the next.
				shadowOf(Looper.getMainLooper()).idle();
			} else {
				others.add(intent);
			}
		}
		// Also runs posted work when no intent was started at all.
		shadowOf(Looper.getMainLooper()).idle();
		return others;
	}

	/**
	 * Passes the intents started for the playlist manager on to it, until no more are started, and
	 * runs the broadcasts it sent. Returns the last part of each action it handled.
	 */
	static List<String> manage(final AudioService service, final Audio278991_PlaylistManager manager) {
		List<String> actions = new ArrayList<>();
		// Repeats until a round starts no other services, since handling one intent may start
		// more; intents for other services are dropped.
		for (List<Intent> started; !(started = deliver(service)).isEmpty(); ) {
			for (Intent intent : started) {
				if (intent.getComponent().getClassName().equals(manager.getClass().getName())) {
					// The part after the last dot, e.g. "EXPAND" from "...action.EXPAND".
					actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
					manager.onHandleIntent(intent);
					shadowOf(Looper.getMainLooper()).idle();
				}
			}
		}
		return actions;
	}

	/** Lays the screen's list out and returns the titles of its rows. */
	static List<String> rows(final Activity screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		// The RecyclerView makes its rows only on layout, and only rows within these 2000 px are
		// made and listed.
		list.layout(0, 0, 480, 2000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	static String text(final Activity screen, final int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
