package com.renravik.vrxt

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class CachedSelectTest : AppTest() {

    private val appDir get() = Utilities.resDir + Utilities.fileSeparator + q.def_app

    /**
     * Every entry has external_code X1, so each cache file name ends in _X1, and names the menu
     * submodule whose callback urls callbacks() picks out.
     */
    private fun methods(vararg names: String) = JSONObject().put("current_index", 0).put("methods",
        JSONArray(names.map { JSONObject().put("method", it).put("external_code", "X1").put("module_name", "menu") }))

    private fun callbacks() = urls.filter { it.startsWith("javascript:s.submodule_dct[\"menu\"].callback.") }

    private fun ids(table: JSONArray) = (0 until table.length()).map { table.getJSONObject(it).getInt("id") }

    private fun table(vararg rows: String) = indexedTable(JSONObject("{\"pk\":\"id\",\"ver\":1,\"data\":[" + rows.joinToString(",") + "]}"), null, null)

    @Test
    fun csCallsEachMethodInTurnAndCachesItsAnswer() {
        start()
        arxt.cs(methods("getArtTree", "processQR").toString(), "{}")
        waitFor { callbacks().isNotEmpty() }
        // drop(1) skips the GetContent made by start(); "/RRN_Scalar/" is 12 characters, so
        // indexOf('/', 12) finds the slash after the method name, giving e.g.
        // "/RRN_Scalar/getArtTree/".
        assertEquals(listOf("/RRN_Scalar/getArtTree/", "/RRN_Scalar/processQR/"),
            backend.requests.drop(1).map { it.substring(0, it.indexOf('/', 12) + 1) })
        assertEquals("2", Utilities.readText("getArtTree_X1_ver.rxt", appDir))
        assertEquals("1", Utilities.readText("processQR_X1_ver.rxt", appDir))
        assertEquals(listOf(1, 2, 3), ids(JSONObject(Utilities.readText("getArtTree_X1_cached.rxt", appDir)!!).getJSONArray("data")))
        // Two methods are expected to give one callback, the one for processQR, the last in the
        // list.
        assertEquals(1, callbacks().size)
        assertTrue(callbacks()[0].startsWith("javascript:s.submodule_dct[\"menu\"].callback.processQR("))
    }

    @Test
    fun aSecondCsMergesThePartialAnswerIntoTheCache() {
        start()
        arxt.cs(methods("getArtTree").toString(), "{}")
        waitFor { callbacks().size == 1 }
        // The cache is at ver 2, so the next call sends ver 2 and gets only rows above it: ids 2
        // and 4 as data and id 3 as deleted, while id 1 at ver 1 is left out; the merged cache
        // then holds 1, 2, 4 at ver 3.
        File(data, "tables/getArtTree.json").writeText("""{"pk": "id", "rows": [
            {"id": 1, "name": "drinks", "ver": 1}, {"id": 2, "name": "espresso", "ver": 3},
            {"id": 3, "name": "tea", "ver": 3, "deleted": true}, {"id": 4, "name": "juice", "ver": 3}]}""")
        arxt.cs(methods("getArtTree").toString(), "{}")
        waitFor { callbacks().size == 2 }
        assertTrue(backend.requests.last().contains("\"ver\":2"))
        val cached = JSONObject(Utilities.readText("getArtTree_X1_cached.rxt", appDir)!!)
        assertEquals(listOf(1, 2, 4), ids(cached.getJSONArray("data")))
        assertEquals("espresso", cached.getJSONArray("data").getJSONObject(1).getString("name"))
        assertEquals("3", Utilities.readText("getArtTree_X1_ver.rxt", appDir))
    }

    @Test
    fun csWithAPromptIsAQrCall() {
        start()
        // With these extra arguments the request path is expected to end in /true/;
        // substringBefore(' ') cuts the body off each logged "path body".
        arxt.cs(methods("getArtTree").toString(), "{}", "scan", false, true)
        waitFor { callbacks().isNotEmpty() }
        assertTrue(backend.requests.last().substringBefore(' ').endsWith("/true/"))
        assertTrue(callbacks()[0].contains("\\\"name\\\":\\\"tea\\\""))
    }

    @Test
    fun offlineCsAnswersFromTheCache() {
        start()
        Utilities.saveText("getArtTree_X1_cached.rxt", "{\"data\":[]}", appDir)
        arxt.offlineCs(methods("getArtTree"), "{}")
        assertEquals("javascript:q.iSload.getArtTree_callback({\"data\":[]})", urls.last())
        // Only the request from start() is logged, so offlineCs is expected to ask the backend
        // nothing.
        assertEquals(1, backend.requests.size)
    }

    @Test
    fun mergeAndDeleteRules() {
        val base = table("{\"id\":1,\"n\":\"a\"}", "{\"id\":2,\"n\":\"b\"}", "{\"id\":3,\"n\":\"c\"}")
        // Row id 2 is replaced where it stands, at index 1, and id 7, unknown to base, goes after
        // id 3.
        q.mergeTwoTables(base, table("{\"id\":2,\"n\":\"B\"}", "{\"id\":7,\"n\":\"g\"}"))
        assertEquals(listOf(1, 2, 3, 7), ids(base.rawTable))
        assertEquals("B", base.rawTable.getJSONObject(1).getString("n"))

        val deletions = table()
        deletions.deletedTable = JSONArray("[{\"id\":1},{\"id\":3}]")
        q.check4Deleted(base, deletions)
        assertEquals(listOf(2, 7), ids(base.rawTable))

        val unknown = table("{\"id\":1}", "{\"id\":2}")
        deletions.deletedTable = JSONArray("[{\"id\":1},{\"id\":9}]")
        // When one deleted id, here 9, is missing from the table, the test expects no row removed,
        // not even id 1.
        q.check4Deleted(unknown, deletions)
        assertEquals(listOf(1, 2), ids(unknown.rawTable))
    }

    @Test
    fun processMethodsStoresWholeAnswersInsideTheAppsFolder() {
        start()
        val method = JSONObject().put("method", "getArtTree").put("external_code", "X1")
        Utilities.saveText("getArtTree_X1_cached.rxt", "{\"pk\":\"id\",\"ver\":null,\"data\":[{\"id\":1}]}", appDir)
        // The saved table has ver null; the expected cache holds only id 2, so this answer
        // replaces the saved rows instead of merging.
        q.specificDataMethods.processMethods(method, JSONObject("{\"pk\":\"id\",\"ver\":5,\"data\":[{\"id\":2}]}"))
        assertEquals(listOf(2), ids(JSONObject(Utilities.readText("getArtTree_X1_cached.rxt", appDir)!!).getJSONArray("data")))
        assertEquals("5", Utilities.readText("getArtTree_X1_ver.rxt", appDir))

        // The file name becomes getArtTree_x/../../../escaped_cached.rxt; with this folder present
        // it resolves to appDir, then resDir, then the parent of resDir, where nothing may be
        // written.
        File(appDir, "getArtTree_x").mkdir()
        method.put("external_code", "x/../../../escaped")
        q.specificDataMethods.processMethods(method, JSONObject("{\"pk\":\"id\",\"ver\":5,\"data\":[]}"))
        assertFalse(File(Utilities.resDir, "../escaped_cached.rxt").exists())
    }
}
