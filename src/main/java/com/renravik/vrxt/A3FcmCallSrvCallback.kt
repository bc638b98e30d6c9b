/*
 * Reports q.ares through a3.mex, then calls the given JavaScript callback in the web view with
 * q.ares and, when fcmObj has an inputObject, a second string argument.
 */
package com.renravik.vrxt

import org.json.JSONObject

class A3FcmCallSrvCallback(
    private val a3: MainActivity.A3,
    private val fcmObj: JSONObject,
    private val callback: String
) : NRun {
    override fun run() {
        try {
            a3.mex("res:" + q.ares)
            if (fcmObj.has("inputObject")) {
                // The second argument comes from a nested inputObject inside fcmObj's inputObject,
                // serialized with toString. If the nested key is missing, get throws and the catch
                // reports it through a3.mex.
                val obj = fcmObj.get("inputObject") as JSONObject
                val stg = obj.get("inputObject").toString()
                val url = "javascript:$callback(" + JSONObject.quote(q.ares) + "," + JSONObject.quote(stg) + ")"
                q.webView.loadUrl(url)
            } else {
                q.webView.loadUrl("javascript:$callback(" + JSONObject.quote(q.ares) + ")")
            }
        } catch (ex: Exception) {
            a3.mex("err:" + ex.message)
        }
    }
}
