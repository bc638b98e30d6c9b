/*
 * Parses JSON text, then reads id and title through optInt and optString, so missing keys fall
 * back to those defaults.
 */
package com.renravik.vrxt

import org.json.JSONObject

class Foo(json: String) : JSONObject(json) {
    val id: Int = this.optInt("id")
    val title: String = this.optString("title")
}
