/*
 * Handles the result of one step in a chain of method calls. In QR mode it processes the method
 * and calls the module's web callback right away. Otherwise it parses q.ares as JSON, stores
 * rrn_token and, when present, rrn_code, and processes the method unless noCash is set. On the
 * last index it calls the module callback. Otherwise it advances current_index and asks
 * a3.androidCS for the next step.
 */
package com.renravik.vrxt

import org.json.JSONArray
import org.json.JSONObject

class A3GenScalarChachedSrvCallback(private val mArr: JSONArray, private val currIndex: Int, private val qr: Boolean, private val method: JSONObject, private val fetched: JSONObject, private val input: String, private val noCash: Boolean, private val methods: JSONObject, private val a3: MainActivity.A3, private val prompt: String?, private val localTest: Boolean?) :
    NRun {
    override fun run() {
        try {
// if last iteration
            val lastCall = mArr.length() == currIndex + 1

// if was QR call
            if (qr) {
                // The QR path returns before any token is saved or lastCall is checked, so QR
                // results never continue the chain.
                q.specificDataMethods.processMethods(method, fetched)
                // The result is a script like s.submodule_dct["mod"].callback.meth(ares, input),
                // with both arguments escaped by JSONObject.quote.
                var call_js = "javascript:s.submodule_dct[\""
                call_js += method.get("module_name") as String
                call_js += "\"].callback."
                call_js += (method.get("method") as String) + "(" + JSONObject.quote(q.ares) + "," + JSONObject.quote(input) + ")"
                q.mainActivity.go2webView(call_js)
                return
            }
            val `object`: JSONObject
            `object` = JSONObject(q.ares)

            // A missing rrn_token throws, so the catch runs and neither the callback nor the next
            // step happens.
            val rnn_token = `object`["rrn_token"] as String
            Utilities.saveText("rrn_token.tkn", rnn_token, Utilities.resDir)
            // rrn_code is written only when the key exists and is not JSON null; otherwise the
            // earlier file stays.
            if (`object`.has("rrn_code") && `object`.isNull("rrn_code") == false) {
                val rnn_code = `object`["rrn_code"] as String
                Utilities.saveText("rrn_code.tkn", rnn_code, Utilities.resDir)
            }

            if (noCash == false) {
                q.specificDataMethods.processMethods(method, `object`)
            }

            if (lastCall) {
                val s = method["method"] as String
                if (q.ares == "RRN_CONFIRMATION_EMAIL") {
                    q.m("create fcm check")
                }

                var call_js = "javascript:s.submodule_dct[\""
                call_js = call_js + (method["module_name"] as String)
                call_js += "\"].callback."
                call_js += (method["method"] as String) + "(" + JSONObject.quote(q.ares) + "," + JSONObject.quote(input) + ")"
                q.mainActivity.go2webView(call_js)
            } else {
                // This mutates the shared methods object. For example, with currIndex 0 and three
                // entries, current_index becomes 1 before androidCS re-enters the chain.
                methods.put("current_index", currIndex + 1)
                a3.androidCS(methods, input, prompt, localTest, qr)
            }
        } catch (ex: Exception) {
            q.mex(ex)
        }
    }
}
