/*
 * Sends input to activity.RRN_Call at an RRN_Scalar URL built from methodName and the three rrn
 * files.
 */
package com.renravik.vrxt

class SrvCallFnDoit(private val methodName: String, private val activity: MainActivity, private val input: String) : NRun {
    override fun run() {
        try {
            val rrnCode = Utilities.nz(Utilities.readText("rrn_code.tkn", Utilities.resDir))
            val rrnToken = Utilities.nz(Utilities.readText("rrn_token.tkn", Utilities.resDir))
            val rrnPassword = Utilities.nz(Utilities.readText("rrn_password.tkn", Utilities.resDir))

            // The database segment here is the fixed text ent, while the other RRN_Scalar callers
            // use q.def_db.
            val url = q.domain + "/RRN_Scalar/" + methodName + "/ent/" + rrnCode + "/" + rrnToken + "/" + rrnPassword + "/"
            activity.RRN_Call(input, url)
        } catch (e: Exception) {
            q.m("errr")
        }
    }
}
