/*
 * Sends input as the body to activity.RRN_Call with an AM_Debugger URL built from fileName and
 * ext.
 */
package com.renravik.vrxt

internal class AmDebuggerDoit(private val fileName: String, private val ext: String, private val activity: MainActivity, private val input: String) : NRun {
    override fun run() {
        try {
            // Both values go into the path unencoded, each followed by a slash.
            val url = q.domain + "/AM_Debugger/" + fileName + "/" + ext + "/"
            activity.RRN_Call(input, url)
        } catch (e: Exception) {
            q.m("errr")
        }
    }
}
