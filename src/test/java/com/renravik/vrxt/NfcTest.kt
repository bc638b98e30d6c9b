package com.renravik.vrxt

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NfcTest : AppTest() {

    /**
     * Starts the activity as if a tag with a text/plain NDEF record were read, then reports the
     * page finished.
     */
    private fun tap(card: String) {
        // The record carries "#" before the card, yet the GetAmount body is expected to hold the
        // card alone.
        val tag = NdefMessage(NdefRecord.createMime("text/plain", ("#" + card).toByteArray()))
        start(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(tag)))
        shadowOf(q.webView).webViewClient.onPageFinished(q.webView, "file:///android_asset/")
    }

    @Test
    fun aTagGetsItsAmountAndCallServerSetsIt() {
        tap("CARD-7")
        waitFor { urls.isNotEmpty() }
        assertEquals("javascript:q.ist.rxtLoad('0.0')", urls.single())
        assertTrue(calls("GetAmount").single().endsWith(" {\"nfc_code\":\"CARD-7\"}"))

        arxt.callServer("12.5")
        waitFor { urls.size == 2 }
        assertEquals("javascript:q.ist.serverCallback(true)", urls[1])

        // SetAmount stored 12.5 for the last card read, so a second tap loads '12.5'.
        tap("CARD-7")
        waitFor { urls.size == 3 }
        assertEquals("javascript:q.ist.rxtLoad('12.5')", urls[2])
    }

    @Test
    fun genScalarGivesProcessQrCallbackTheAnswer() {
        start()
        arxt.genScalar("getArtTree", "{\"ver\":1}", "cb")
        waitFor { urls.isNotEmpty() }
        // The answer arrives as a quoted JSON string; wrapping it as the value of "a" lets
        // JSONObject unquote it before it is parsed again.
        val answer = JSONObject(JSONObject("{\"a\":" + urls.single().removePrefix("javascript:q.iSload.processQR_callback(").removeSuffix(")") + "}").getString("a"))
        assertEquals(3, answer.getJSONArray("data").getJSONObject(0).getInt("id"))
        assertEquals(Utilities.readText("rrn_token.tkn", Utilities.resDir), answer.getString("rrn_token"))
    }

    @Test
    fun fcmCallSendsTheInputObjectAndGivesThePageTheAnswer() {
        start()
        val fcmObj = JSONObject().put("method", "notify").put("inputObject", JSONObject().put("text", "hi"))
        arxt.FCM_Call(fcmObj.toString(), "javascript:s.fcm")
        waitFor { urls.isNotEmpty() }
        // Only inputObject is sent as the push body, not the whole fcmObj.
        assertEquals("{\"text\":\"hi\"}", backend.pushes.single())
        val page = JSONObject(urls.single().removePrefix("javascript:s.fcm(").removeSuffix(")"))
        assertEquals("notify", JSONObject(page.getString("ares")).getString("method"))
    }
}
