/*
 * Stores a server response for a named data method in the app's resource directory. It builds a
 * resource name from the method and an optional external code, and rejects file names that resolve
 * outside that directory. It then reads the cached copy. If both the response and the cache carry
 * data and a version, the response is treated as a delta and merged into the cached rows;
 * otherwise the response is stored as it is. The merged or raw object is then written to a cache
 * file and a version file.
 */
package com.renravik.vrxt.specificDataMethods

import com.renravik.vrxt.Utilities
import com.renravik.vrxt.indexedTable
import com.renravik.vrxt.q
import org.json.JSONObject
import java.io.File

class SpecificDataMethods {

    fun processMethods(method: JSONObject, obj: JSONObject) {
        try {
            val s_method = method.get("method") as String
            val pk = obj.get("pk") as String
            var external_code: String? = null
            // A JSON null reads back as the text "null", so it is checked as a string; a missing
            // key throws and is logged below.
            if (method.get("external_code").toString() != "null")
                external_code = method.get("external_code") as String
            val t = external_code
            // For example, method "getArtTree" with external code "X1" gives "getArtTree_X1".
            val resource_name = if (t != null && t.toString() != "null") s_method + "_" + external_code else s_method
            // Runs before any file access; a rejected name throws, and the catch below logs it, so
            // nothing is read or written.
            requireInsideDir(resource_name + "_cached.rxt", Utilities.resDir + Utilities.fileSeparator + q.def_app)
            requireInsideDir(resource_name + "_ver.rxt", Utilities.resDir + Utilities.fileSeparator + q.def_app)

            val localContent = Utilities.readText(resource_name + "_cached.rxt", Utilities.resDir + Utilities.fileSeparator + q.def_app)


            if (resource_name == "getArtIcons") resource_name == "getArtIcons"
            if (resource_name == "getArtTree_CB06EY12LX65") resource_name == "getArtTree_CB06EY12LX65"
            if (localContent == q.cfm) q.m("adfx-" + resource_name)

            q.m("adf-$resource_name")

            // might do a partial
            val ver: Int
            // The cache is parsed last, so it is only parsed once it is known to be non-empty and
            // not the confirmation marker.
            if (obj.get("data") != null && obj.get("data").toString() != "null" &&
                localContent != "" && Utilities.nz(localContent) != null && localContent != null && localContent != q.cfm &&
                obj.get("ver").toString() != "null" && JSONObject(localContent).get("ver").toString() != "null") {

                // partialUpdate returns null after a failure; the !! then throws, which skips
                // saving.
                val partial = q.specificDataMethods.partialUpdate(obj, localContent)!!
                // Replaces the incoming delta with the full merged array, so the cache file always
                // holds complete data.
                obj.put("data", partial.rawTable)  // convert to JSArray
                ver = partial.ver!!
                q.specificDataMethods.saveArray(ver, resource_name, external_code, pk, obj)
            }
            else {
                // Falls back to version 0 when the response has none.
                ver = if (obj.get("ver").toString() == "null") 0 else obj.get("ver") as Int
                q.specificDataMethods.saveArray(ver, resource_name, external_code, pk, obj)
            }

            Utilities.saveText(resource_name + "_ver.rxt", obj.get("ver").toString(), Utilities.resDir + Utilities.fileSeparator + q.def_app)

        } catch (ex: Exception) {
            q.mex(ex)
        }
    }

    fun partialUpdate(obj: JSONObject, localContent: String): indexedTable? {
        try {
            val newTable = indexedTable(obj, null, null)
            val baseTable = indexedTable(null, obj.get("pk") as String, localContent)
            baseTable.ver = obj.getInt("ver")
            // Merging runs before deletion because deletion looks rows up by the positions
            // recorded when the cache was parsed. Merging keeps those positions, while removing
            // rows first would shift them.
            q.mergeTwoTables(baseTable, newTable)
            q.check4Deleted(baseTable, newTable)
            return baseTable
        } catch (ex: Exception) {
            q.mex(ex)
        }
        return null
    }

    /**
     * Writes the whole object as JSON to the cache file and its "ver" value as text to the version
     * file.
     */
    fun saveArray(ver: Int, resource_name: String, external_code: String?, pk: String, obj2save : JSONObject) {
        try {
            requireInsideDir(resource_name + "_cached.rxt", Utilities.resDir + Utilities.fileSeparator + q.def_app)
            requireInsideDir(resource_name + "_ver.rxt", Utilities.resDir + Utilities.fileSeparator + q.def_app)
            Utilities.saveText(resource_name + "_cached.rxt",
                obj2save.toString(), Utilities.resDir + Utilities.fileSeparator + q.def_app)
                Utilities.saveText(resource_name + "_ver.rxt",
                obj2save.get("ver").toString(), Utilities.resDir + Utilities.fileSeparator + q.def_app)
        }
        catch (ex: Exception) { q.mex(ex) }
    }

    private fun requireInsideDir(fileName: String, dir: String) {
        val base = File(dir).canonicalFile
        val target = File(base, fileName).canonicalFile
        // Both paths are canonical, so "../" parts are resolved first. Adding the separator keeps
        // a sibling such as ".../mm2" from passing as inside ".../mm".
        if (!target.path.startsWith(base.path + File.separator))
            throw IllegalArgumentException("invalid resource name: $fileName")
    }

}
