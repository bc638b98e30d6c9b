/*
 * Checks the start-up path: the first start downloads the default app and composes one page from
 * its js, css and html, later starts reuse it until a new day or check4updates, and resources,
 * theme and chosen app are kept in files under Utilities.resDir. It also drives the activity's
 * permission, focus, touch and debug hooks.
 */
package com.renravik.vrxt

import android.Manifest
import android.content.Context.MODE_PRIVATE
import android.content.pm.PackageManager
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.io.File

class StartUpTest : AppTest() {

    private fun appFile(name: String) = Utilities.readText(name, Utilities.resDir + Utilities.fileSeparator + q.def_app)

    @Test
    fun firstStartDownloadsAndComposesThePage() {
        start()
        val page = page()!!
        // initialCall is true on a page composed at start; after check4updates it is false, as
        // checked further down.
        assertTrue(page.contains("var initialCall=true;\n" + file("apps/rxt_main_menu/rxt_main_menu.js")))
        assertTrue(page.contains(file("apps/rxt_main_menu/light.css")))
        assertFalse(page.contains(file("apps/rxt_main_menu/dark.css")))
        assertTrue(page.endsWith("</head>" + file("apps/rxt_main_menu/rxt_main_menu.html").substring(6)))
        arxt.m("the page can call ARXT")
        assertEquals(1, calls("GetContent").size)
        assertNotEquals("0", Utilities.readText("rrn_code.tkn", Utilities.resDir))
        assertEquals("1", Utilities.readText("verrxt_main_menu.tkn", Utilities.resDir))
    }

    @Test
    fun laterStartsLoadTheSavedPageUntilANewDay() {
        start()
        val first = page()
        start()
        assertEquals(first, page())
        assertEquals(1, calls("GetContent").size)

        val preferences = q.mainActivity.getSharedPreferences("VRXT_PREFERENCE", MODE_PRIVATE)
        preferences.edit().putString("VRXT_LAST_DAILY_CHECK", "2000-01-01").apply()
        start()
        assertEquals(2, calls("GetContent").size)
        assertTrue(calls("GetContent")[1].contains("\"version\":1"))
        assertEquals(first, page())
    }

    @Test
    fun check4updatesReloadsThePageWithNewCode() {
        start()
        File(data, "apps/rxt_main_menu/ver").writeText("2")
        File(data, "apps/rxt_main_menu/rxt_main_menu.js").writeText("var s = { version: 2 };")
        arxt.check4updates()
        waitFor { page()!!.contains("var initialCall=false;\nvar s = { version: 2 };") }
        assertEquals("2", Utilities.readText("verrxt_main_menu.tkn", Utilities.resDir))
    }

    @Test
    fun mexDownloadsAgainWhileThePageIsMissing() {
        File(data, "apps/rxt_main_menu").renameTo(File(data, "moved"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { calls("GetContent").size == 1 }
        File(data, "moved").renameTo(File(data, "apps/rxt_main_menu"))
        activity.JS_inst.mex("code is missing")
        waitFor { page() != null }
        // Once the page exists, a further mex is expected to cause no third GetContent.
        arxt.mex("a page error")
        Thread.sleep(200)
        assertEquals(2, calls("GetContent").size)
    }

    @Test
    fun resourcesStayInsideTheAppsFolder() {
        start()
        arxt.setResource("notes.txt", "hello")
        assertEquals("hello", arxt.getResource("notes.txt"))
        // The ../../ name must not escape the app's folder, neither on write nor, below, on read
        // of a file placed there.
        arxt.setResource("../../notes.txt", "out")
        assertFalse(File(Utilities.resDir, "../notes.txt").exists())
        Utilities.saveText("notes.txt", "out", File(Utilities.resDir).parent)
        assertNull(arxt.getResource("../../notes.txt"))
        arxt.setResource("meta", q.cfm)
        assertNull(arxt.getResource("meta"))
        assertEquals("false", appFile("meta_data_loaded"))
    }

    @Test
    fun setThemeReloadsThePageWithTheThemesCss() {
        start()
        arxt.setTheme("dark")
        assertTrue(page()!!.contains(file("apps/rxt_main_menu/dark.css")))
        assertFalse(page()!!.contains(file("apps/rxt_main_menu/light.css")))
        start()
        assertTrue(page()!!.contains(file("apps/rxt_main_menu/dark.css")))
    }

    @Test
    fun setAppIsKeptForLaterStartsAndGo2appLoadsAnotherApp() {
        start()
        assertTrue(arxt.setApp("tetro"))
        assertEquals("tetro", Utilities.readText("default_app.tkn", Utilities.resDir))
        arxt.check4updates()
        waitFor { page()!!.contains(file("apps/tetro/tetro.js")) }
        assertTrue(calls("GetContent")[1].contains("\"default_app\":\"tetro\""))
        start()
        assertTrue(page()!!.contains(file("apps/tetro/tetro.js")))
        arxt.setApp("rxt_main_menu")
        start()
        assertTrue(page()!!.contains(file("apps/rxt_main_menu/rxt_main_menu.js")))
        arxt.go2app("tetro")
        assertTrue(page()!!.contains(file("apps/tetro/tetro.js")))
    }

    @Test
    fun activityHandlesPermissionsFocusAndTouch() {
        val activity = start()
        // Request code 5000 with RECEIVE_SMS denied is expected to show this toast.
        activity.onRequestPermissionsResult(5000, arrayOf(Manifest.permission.RECEIVE_SMS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("SMS permission is required", ShadowToast.getTextOfLatestToast())

        activity.onWindowFocusChanged(true)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)

        // Touch at y 120: a move counts only while pageModeScroll is set and sends
        // paginationMove(120.0); the first up sends exitPaginationMode and clears the flag, so the
        // second up sends nothing.
        fun touch(action: Int) = q.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 120f, 0))
        touch(MotionEvent.ACTION_MOVE)
        activity.pageModeScroll = true
        touch(MotionEvent.ACTION_MOVE)
        touch(MotionEvent.ACTION_UP)
        touch(MotionEvent.ACTION_UP)
        assertEquals(listOf("javascript:s.submodule_dct[\"t_chat\"].paginationMove(120.0)",
            "javascript:s.submodule_dct[\"t_chat\"].exitPaginationMode()"), urls)
        assertFalse(activity.pageModeScroll)

        // For odd lengths the extra character goes to the second half: "abcde" gives "ab" and
        // "cde".
        assertArrayEquals(arrayOf("ab", "cde"), activity.half("abcde"))
    }

    @Test
    fun dbgeWritesThePageToDebuggerHtml() {
        val activity = start()
        activity.dbge(page()!!)
        val saved = File(activity.applicationInfo.dataDir, "debugger.html")
        // The file is written apart from the call, so the test waits until it exists and matches
        // the page.
        waitFor { saved.exists() && saved.readText() == page() }
    }
}
