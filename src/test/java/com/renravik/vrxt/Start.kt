package com.renravik.vrxt

import org.junit.Test
import java.io.File

/**
 * The start (README): runs the app against the backend stand-in on stubs/backend and prints the
 * page that its WebView received. Left out of the plain test run.
 */
class Start : AppTest() {
    override fun backendFolder() = File("stubs/backend")

    @Test
    fun printThePage() {
        start()
        println(page())
    }
}
