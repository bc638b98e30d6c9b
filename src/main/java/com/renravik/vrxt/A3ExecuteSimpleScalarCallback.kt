/*
 * Calls the JavaScript function named in q.js_callback with q.ares as a quoted string argument.
 */
package com.renravik.vrxt

import org.json.JSONObject

class A3ExecuteSimpleScalarCallback : NRun {
    override fun run() {
        try {
            val fn = "javascript:" + q.js_callback + "(" + JSONObject.quote(q.ares) + ")"
            // The call string was already built, so this reset affects only later runs.
            q.js_callback = "callback-off"
            q.webView.loadUrl(fn)
        } catch (ex: Exception) {
            q.m(ex.message.toString())
        }
    }
}
