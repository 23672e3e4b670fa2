package app.core

import android.os.AsyncTask

@Suppress("MemberVisibilityCanBePrivate", "unused")
abstract class ExecutorTask : AsyncTask<Any, Any, Any>() {
    fun executeParallel(vararg params: Any?) = executeOnExecutor(THREAD_POOL_EXECUTOR, *params)
    fun executeSerial(vararg params: Any?) = executeOnExecutor(SERIAL_EXECUTOR, *params)
    /**
     * executeTask uses the shared thread pool, so tasks may overlap. executeSerial runs them one
     * at a time in submission order.
     */
    fun executeTask(vararg params: Any?) = executeParallel(*params)

    override fun onPreExecute() {}
    override fun onPostExecute(result: Any?) { if (isCancelled) return }
    override fun onCancelled() {}
}
