/*
 * Builds an update-check request for the current default app and hands it with a URL to
 * activity.RRN_Call. The request body carries initialCall, the stored version for q.def_app and
 * the app name. The URL path is built from the rrn_code, rrn_token and rrn_password .tkn files.
 * Any exception goes to q.mex.
 */
package com.renravik.vrxt

class A3Check4updatesMainDoit(
    private val initialCall: Boolean,
    private val activity: MainActivity
) : NRun {
    override fun run() {
        try {
            val ver_file = "ver" + q.def_app + ".tkn"
            val ver = Utilities.nz(Utilities.readText(ver_file, Utilities.resDir))
            // The JSON is built by string concatenation, so ver is inserted unquoted and must
            // already be a valid JSON value such as a number, while def_app is wrapped in quotes
            // here.
            val pars = "{\"initial_call\":$initialCall,\"version\":$ver,\"default_app\":\"" + q.def_app + "\"}"
            val rrnCode = Utilities.nz(Utilities.readText("rrn_code.tkn", Utilities.resDir))
            val rrnToken = Utilities.nz(Utilities.readText("rrn_token.tkn", Utilities.resDir))
            val rrnPassword = Utilities.nz(Utilities.readText("rrn_password.tkn", Utilities.resDir))
            val url =
                q.domain + "/RRN_Scalar/GetContent/" + q.def_db + "/" + rrnCode + "/" + rrnToken + "/" + rrnPassword + "/"
            activity.RRN_Call(pars, url)
        } catch (e: Exception) {
            q.mex(e)
        }
    }
}
