/*
 * Saves rrn_token from q.ares, then passes q.ares as a quoted string to
 * q.iSload.processQR_callback in the web view.
 */
package com.renravik.vrxt

import org.json.JSONObject

internal class A3GenScalarSrvCallback : NRun {
    override fun run() {
        try {
            // If the key is missing or not a string, the catch runs and the web callback is
            // skipped.
            val rnn_token = JSO(q.ares)["rrn_token"] as String
            Utilities.saveText("rrn_token.tkn", rnn_token, Utilities.resDir)
            val fn =
                "javascript:q.iSload.processQR_callback(" + JSONObject.quote(q.ares) + ")"
            q.webView.loadUrl(fn)
        } catch (e: Exception) {
            q.m("errr")
        }
    }
}
