/*
 * Subclasses put background work in doInBackground and UI work in end; onPostExecute is final and
 * only forwards the result, so end is the one place for that work.
 */
package com.lordelio.util;

import android.os.AsyncTask;

/**
 * Background task used for thumbnails: doInBackground runs off the UI thread, then end receives
 * its result on the UI thread. Built on {@link AsyncTask}, which does that work.
 */
public abstract class UserTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@Override
	protected final void onPostExecute(Result result) {
		end(result);
	}

	/** Called on the UI thread with the result of doInBackground. */
	public void end(Result result) {
	}
}
