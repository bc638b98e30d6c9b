/*
 * Builds a Send2FA_SMS URL from the rrn_code file value and the recipient, and passes it with the
 * callback name to activity.Scalar_Call.
 */
package com.renravik.vrxt

internal class A3ExecuteSimpleScalarWithSmsDoit(private val recipient: String, private val activity: MainActivity, private val callback: String) : NRun {
    override fun run() {
        try {
            val dvc_code = Utilities.nz(Utilities.readText("rrn_code.tkn", Utilities.resDir))
            val url = q.domain + "/Send2FA_SMS/" + dvc_code + "/" + recipient
            activity.Scalar_Call(url, callback)
        } catch (ex: Exception) {
            q.m(ex.message.toString())
        }
    }
}
