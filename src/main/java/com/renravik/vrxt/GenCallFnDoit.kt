/*
 * Sends input to activity.RRN_Call at an RRN_Scalar URL built from methodName, q.def_db and the
 * rrn_code, rrn_token and rrn_password file values.
 */
package com.renravik.vrxt

class GenCallFnDoit(private val qr: Boolean, private val activity: MainActivity, private val input: String, private val methodName: String) : NRun {
    override fun run() {
        try {
            val rrnCode = Utilities.nz(Utilities.readText("rrn_code.tkn", Utilities.resDir))
            val rrnToken = Utilities.nz(Utilities.readText("rrn_token.tkn", Utilities.resDir))
            val rrnPassword = Utilities.nz(Utilities.readText("rrn_password.tkn", Utilities.resDir))
            // Both URLs share the same prefix. The qr branch appends one extra segment, true,
            // before the final slash.
            if (qr) {
                activity.RRN_Call(input, q.domain+"/RRN_Scalar/"+methodName+"/"+q.def_db+"/"+rrnCode+"/"+rrnToken+"/"+rrnPassword+"/"+true+"/")
            } else {
                activity.RRN_Call(input, q.domain+"/RRN_Scalar/"+methodName+"/"+q.def_db+"/"+rrnCode+"/"+rrnToken+"/"+rrnPassword+"/")

            }
        } catch (e: Exception) {
            q.m("errr")
        }
    }
}
