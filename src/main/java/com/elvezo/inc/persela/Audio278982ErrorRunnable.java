/*
 * Closes the owner's GET_TRACK_INFO_DIALOG, then shows a long toast reporting that track
 * information could not be fetched.
 */
package com.elvezo.inc.persela;

import android.widget.Toast;

final class Audio278982ErrorRunnable implements Runnable {
	
	final Audio278982 owner;
	
	Audio278982ErrorRunnable(final Audio278982 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio278982.GET_TRACK_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
	
}
