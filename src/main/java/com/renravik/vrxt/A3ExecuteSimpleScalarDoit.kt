/*
 * Builds an ExecScalar URL from the procedure code, database code, the rrn_code file value and the
 * input, and passes it with the callback name to activity.Scalar_Call.
 */
package com.renravik.vrxt

class A3ExecuteSimpleScalarDoit(private val spCode: String, private val dbCode: String, private val input: String, private val activity: MainActivity, private val callback: String) :
    NRun {
    override fun run() {
        try {
            val dvc_code =
                Utilities.nz(Utilities.readText("rrn_code.tkn", Utilities.resDir))
            // The input is appended as the last path segment with no encoding.
            val url = q.domain + "/ExecScalar/" + spCode + "/" + dbCode + "/" + dvc_code + "/" + input
            activity.Scalar_Call(url, callback)
        } catch (e: Exception) {
            q.m("errr")
        }
    }
}
