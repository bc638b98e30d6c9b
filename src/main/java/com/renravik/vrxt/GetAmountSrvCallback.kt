/*
 * Saves rrn_token from q.ares, then passes its amount to q.ist.rxtLoad in the web view.
 */
package com.renravik.vrxt

internal class GetAmountSrvCallback : NRun {
    override fun run() {
        try {
            val rnn_token = JSO(q.ares)["rrn_token"] as String
            Utilities.saveText("rrn_token.tkn", rnn_token, Utilities.resDir)
            // The amount is inserted into single quotes, so 12.5 reaches JavaScript as the string
            // '12.5'.
            val rnn_amount = JSO(q.ares).getDouble("amount")
            q.webView.loadUrl("javascript:q.ist.rxtLoad('" + rnn_amount + "')")
        } catch (ex: Exception) {
            q.mex(ex)
        }
    }
}
