package com.fenrofen.utils.task;

/**
 * The library's name for the platform AsyncTask: doInBackground runs on a worker thread and
 * onPostExecute on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
