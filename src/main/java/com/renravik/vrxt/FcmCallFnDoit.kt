/*
 * Treats methodName as a JSON string and sends its inputObject through activity.RRN_Call to an
 * FCM_Scalar URL.
 */
package com.renravik.vrxt

import org.json.JSONObject

class FcmCallFnDoit(private val methodName: String, private val activity: MainActivity) : NRun {
    override fun run() {
        try {
            val obj = JSONObject(methodName)
            val rrnCode = Utilities.nz(Utilities.readText("rrn_code.tkn", Utilities.resDir))
            // The FCM token segment is always the fixed text no_fcm.
            val fcm_token = "no_fcm"
            // The method field becomes a path segment, and a missing field throws into the catch.
            val url = q.domain + "/FCM_Scalar/" + obj["method"] + "/" + rrnCode + "/" + fcm_token + "/"
            val stg = obj["inputObject"].toString()
            activity.RRN_Call(stg, url)
        } catch (e: Exception) {
            q.m("errr")
        }
    }
}
