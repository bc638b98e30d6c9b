/*
 * Saves rrn_token from q.ares, then passes its boolean res field to q.ist.serverCallback.
 */
package com.renravik.vrxt

class SetAmountSrvCallback : NRun {
    override fun run() {
        try {
            val rnn_token = JSO(q.ares)["rrn_token"] as String
            Utilities.saveText("rrn_token.tkn", rnn_token, Utilities.resDir)
            // If res is not a JSON boolean, the cast throws and the catch runs instead of the web
            // callback.
            val confirmed = JSO(q.ares)["res"] as Boolean
            q.webView.loadUrl("javascript:q.ist.serverCallback(" + confirmed + ")")
        } catch (e: Exception) {
            q.m("errr")
        }
    }
}
