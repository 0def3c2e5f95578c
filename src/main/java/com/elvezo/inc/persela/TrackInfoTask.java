package com.elvezo.inc.persela;

import android.os.AsyncTask;

/**
 * The common type of the track-info fetches, so a screen can keep the running one and cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
