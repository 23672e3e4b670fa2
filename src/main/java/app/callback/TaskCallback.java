/*
 * Callback reporting that an AsyncTask ended, with an integer result code.
 */
package app.callback;

import android.os.AsyncTask;

public interface TaskCallback {
	public void onTaskFinished(AsyncTask task, int resultCode);
}
