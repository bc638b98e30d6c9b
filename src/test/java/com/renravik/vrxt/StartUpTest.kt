package com.renravik.vrxt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartUpTest : AppTest() {

    @Test
    fun firstStartDownloadsAndComposesThePage() {
        start()
        val page = page()!!
        assertTrue(page.contains(file("apps/tetro/tetro.js")))
        assertTrue(page.contains(file("apps/tetro/light.css")))
        assertFalse(page.contains(file("apps/tetro/dark.css")))
        assertTrue(page.endsWith(file("apps/tetro/tetro.html").substring(6)))
        arxt.m("the page can call ARXT")
        assertEquals(1, calls("GetContent").size)
        assertNotEquals("0", Utilities.readText("rrn_code.tkn", Utilities.resDir))
        assertEquals("1", Utilities.readText("vertetro.tkn", Utilities.resDir))
    }
}
