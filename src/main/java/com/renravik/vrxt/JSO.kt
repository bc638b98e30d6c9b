/*
 * Gives JSONObject a shorter name; the constructor parses the string and throws on invalid JSON.
 */
package com.renravik.vrxt

import org.json.JSONObject

class JSO(json: String) : JSONObject(json)
