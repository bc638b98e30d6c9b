/*
 * Runs doit on an AsyncTask background thread, then endit on the main thread once doit returns.
 */
package com.renravik.vrxt

import android.os.AsyncTask

class NAsync(private val doit: NRun, private val endit: NRun) : AsyncTask<Void, Void, Void>() {
    lateinit var Res: String
    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        endit.run()
    }

    /**
     * Exceptions from doit are not caught here, so each NRun handles its own.
     */
    override fun doInBackground(vararg params: Void?): Void? {
        doit.run()
        return null
    }
}
