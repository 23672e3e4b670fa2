/*
 * Sleeps for delayMillis on a background thread and then, unless cancelled, reports completion to
 * the callback with code 1.
 */
package app.util

import app.callback.TaskCallback
import app.core.ExecutorTask
import app.core.SyLog

class DelayTask(private var delayMillis: Long, _finishListener: TaskCallback) : ExecutorTask<Void, Void, Void>()
{
    private val listener = _finishListener

    override fun doInBackground(vararg p0: Void?): Void? {
        try {
            SyLog.debug("delay(" + delayMillis + ") task running....")
            Thread.sleep(delayMillis)
        } catch (e: InterruptedException) {}
        return null
    }


    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        if (isCancelled)
            return
        listener.onTaskFinished(this, 1)
    }
}
