/*
 * AsyncTask base with named launchers for the shared thread pool or the serial executor;
 * executeTask uses the thread pool.
 */
package app.core

import android.os.AsyncTask

@Suppress("MemberVisibilityCanBePrivate", "unused")
abstract class ExecutorTask<Params, Progress, Result> : AsyncTask<Params, Progress, Result>() {
    fun executeParallel(vararg params: Params) = executeOnExecutor(THREAD_POOL_EXECUTOR, *params)
    fun executeSerial(vararg params: Params) = executeOnExecutor(SERIAL_EXECUTOR, *params)
    fun executeTask(vararg params: Params) = executeParallel(*params)

    /**
     * Empty defaults so subclasses need not override these.
     */
    override fun onPreExecute() {}
    override fun onCancelled() {}
}
