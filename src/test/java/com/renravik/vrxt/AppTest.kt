package com.renravik.vrxt

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowWebView
import stubs.Backend
import java.io.File
import java.util.Collections

/**
 * Runs MainActivity as Robolectric builds it against the backend stand-in, on a temp copy of
 * stubs/backend, on a device with NFC. The tests do the page's part through the ARXT interface.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppTest.RecordingWebView::class])
abstract class AppTest {
    @get:Rule
    val tmp = TemporaryFolder()
    lateinit var backend: Backend
    lateinit var data: File

    /** Keeps every url that the app hands to a WebView's loadUrl, in order. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        @Implementation
        override fun loadUrl(url: String) {
            urls.add(url)
            super.loadUrl(url)
        }
    }

    companion object {
        val urls: MutableList<String> = Collections.synchronizedList(ArrayList())
    }

    open fun backendFolder(): File = tmp.newFolder("backend").also { File("stubs/backend").copyRecursively(it) }

    @Before
    fun startHost() {
        urls.clear()
        data = backendFolder()
        backend = Backend(data)
        q.domain = backend.url
        q.ping_address = "127.0.0.1"
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    @After
    fun stopHost() = backend.close()

    /** Builds MainActivity (create, start, resume) and waits until its page has reached the WebView. */
    fun start(intent: Intent? = null): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { page() != null }
        return activity
    }

    /** Runs the main looper, where the server's answers are handed on, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun page(): String? = shadowOf(q.webView).lastLoadDataWithBaseURL?.data

    val arxt: MainActivity.A3 get() = shadowOf(q.webView).getJavascriptInterface("ARXT") as MainActivity.A3

    fun calls(method: String) = backend.requests.filter { it.startsWith("/$method/") || it.startsWith("/RRN_Scalar/$method/") }

    fun file(name: String) = File(data, name).readText()
}
