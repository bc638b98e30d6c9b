/*
 * Keeps app-wide mutable state and configuration as a singleton, plus log helpers and the two
 * table operations used when applying incremental data. The lateinit references must be assigned
 * before they are first read, or Kotlin throws UninitializedPropertyAccessException.
 * mergeTwoTables and check4Deleted both change baseTable.rawTable in place, and both are driven by
 * each table's indexed map from key to row position. Any exception is caught and logged through
 * mex, so the work may stop partway.
 */
package com.renravik.vrxt

import android.util.Log
import android.webkit.WebView
import com.renravik.vrxt.specificDataMethods.SpecificDataMethods
import org.json.JSONArray
import org.json.JSONObject

object q {

    var isApproved = false
    const val RRN_CONFIRMATION_EMAIL = "RRN_CONFIRMATION_EMAIL"
    /**
     * JSON fragment that processMethods compares a cached file against; when they match, the
     * partial merge is skipped.
     */
    val cfm = "\"confirmation_email\":\"true\""
    lateinit var mainActivity: MainActivity
    lateinit var webView: WebView
    lateinit var js_callback: String


    const val READ_SMS = 5000
    const val READ_EXTERNAL_FILE = 5001

    lateinit var ares : String

    val specificDataMethods = SpecificDataMethods()

    var multiCall: MultiCall? = null

    var fcm_url : String? = null

    val dbg2023 = true
    var def_app = "mm"
    var def_db = "ent"
    var theme = "light"


    var executeInitialStartup = true

    var domain = "https://www.app-backend.example"
    var ping_address = "8.8.8.8"

    var maintenance_mode = false

    /**
     * Logs the exception message, or toString() when the message is null.
     */
    fun mex(ex: Exception){
        val stg = ex.message ?: ex.toString()
        Log.d("javascript_mex", "pure_kotlin_error:::$stg")
    }

    fun m(mess:String){
        Log.d("javascript_mex", mess)
    }


    fun mergeTwoTables(baseTable: indexedTable, newData: indexedTable) {
        try {
            for (k in newData.indexed) {

                // If the key is already present, the row at its position is overwritten; otherwise
                // the row is appended, e.g. a base of length 3 receives it at index 3. Appending
                // never moves rows that already exist, so check4Deleted can still rely on the
                // stored positions.
                val inx = if (baseTable.indexed.containsKey(k.key)){ // then insert and replace
                    baseTable.indexed[k.key]!!
                }
                else baseTable.rawTable.length()

                val newRow = newData.rawTable.get(newData.indexed[k.key]!!) as JSONObject
                baseTable.rawTable.put(inx, newRow)
            }
        }
        catch (ex: Exception){ mex(ex)}
    }

    fun check4Deleted(baseTable: indexedTable, newData: indexedTable) {
        try {
            if (newData.deletedTable == null) return  // nothing to do
            val dl = newData.deletedTable as JSONArray

            val toDelete = ArrayList<Int>()
            // Every position is found before anything is removed, so a missing key or a non-Int pk
            // aborts with no rows deleted.
            for (i in 0 until dl.length()){
                val rowd = dl.get(i) as JSONObject
                val inx2Delete = rowd.get(baseTable.pk) as Int
                toDelete.add(baseTable.indexed[inx2Delete]!!)
            }
            // remove from the end so earlier removals don't shift later indexes
            for (inx in toDelete.distinct().sortedDescending()) baseTable.rawTable.remove(inx)
        }
        catch (ex: Exception){ mex(ex)}
    }


}
