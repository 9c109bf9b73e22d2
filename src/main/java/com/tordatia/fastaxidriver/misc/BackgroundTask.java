package com.tordatia.fastaxidriver.misc;

import android.os.AsyncTask;

/** Base of the app's background jobs: doInBackground on a pool thread, onPostExecute on the main looper. */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
