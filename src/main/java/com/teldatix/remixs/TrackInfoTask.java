package com.teldatix.remixs;

import android.os.AsyncTask;

/**
 * Common base of the track info loaders, so that the screen can cancel whichever one is running.
 * The result goes to the loader's callback only when the task was not cancelled.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    @Override
    protected void onPostExecute(R result) {
        // A cancelled task calls nobody back.
        if (!isCancelled()) {
            deliver(result);
        }
    }

    /**
     * Hands the result to the callback; runs on the main thread.
     */
    protected abstract void deliver(R result);
}
