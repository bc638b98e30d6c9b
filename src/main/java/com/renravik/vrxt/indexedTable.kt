package com.renravik.vrxt

import org.json.JSONArray
import org.json.JSONObject

/**
 * A table of rows keyed by pk: built from a server answer (obj) or from the cached answer's text
 * (localContent) with the given pk.
 */
class indexedTable(obj: JSONObject?, pk: String?, localContent: String?) {
    private val source: JSONObject = obj ?: JSONObject(localContent)
    var pk: String = pk ?: source.getString("pk")
    var rawTable: JSONArray = source.getJSONArray("data")
    var deletedTable: JSONArray? = if (source.isNull("deleted")) null else source.getJSONArray("deleted")
    var ver: Int? = if (source.isNull("ver")) null else source.getInt("ver")
    val indexed: MutableMap<Int, Int> = LinkedHashMap()

    init {
        for (i in 0 until rawTable.length()) {
            indexed[rawTable.getJSONObject(i).getInt(this.pk)] = i
        }
    }
}
