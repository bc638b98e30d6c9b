/*
 * Posts a call to the named JavaScript callback with quoted q.ares to the UI thread.
 */
package com.renravik.vrxt

import org.json.JSONObject

class A3OfflineCsUrlx(private val activity: MainActivity, private val callback: String) : NRun {
    override fun run() {
        activity.runOnUiThread { q.webView.loadUrl("javascript:$callback(" + JSONObject.quote(q.ares) + ")") }
    }
}
