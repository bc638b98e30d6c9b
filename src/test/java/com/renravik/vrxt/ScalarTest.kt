package com.renravik.vrxt

import android.app.Activity
import android.content.Intent
import com.google.zxing.client.android.Intents
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScalarTest : AppTest() {

    private fun qrRow(i: Int) = JSONObject(file("tables/processQR.json")).getJSONArray("rows").getJSONObject(i).toString()

    @Test
    fun executeScalarGivesThePageTheQuotedAnswer() {
        start()
        arxt.executeScalar("processQR", "AF90KE87QC34", "{\"qr\":\"TABLE-2\"}", "s.cb")
        waitFor { urls.isNotEmpty() }
        // JSONObject.quote turns the row into a JavaScript string literal, the form the callback
        // receives.
        assertEquals("javascript:s.cb(" + JSONObject.quote(qrRow(1)) + ")", urls.single())
        assertTrue(calls("ExecScalar").single().startsWith("/ExecScalar/processQR/AF90KE87QC34/"))
    }

    @Test
    fun smsApprovalIsKeptUntilUnapproved() {
        start()
        arxt.executeWithSMS("", "s.sms")
        waitFor { urls.size == 1 }
        assertEquals("javascript:s.sms(\"invalid recipient\")", urls[0])
        assertFalse(arxt.isApproved())

        arxt.executeWithSMS("+385911234567", "s.sms")
        waitFor { urls.size == 2 }
        assertTrue(arxt.isApproved() && arxt.isApprovedApp())
        assertEquals("+385911234567", backend.sms.single().first)
        // A new start keeps the approval, so it is stored, not held in memory only.
        start()
        assertTrue(arxt.isApprovedApp())

        arxt.unapproved()
        start()
        assertFalse(arxt.isApprovedApp())
    }

    @Test
    fun scannedQrCodesGoToProcessQR() {
        val activity = start()
        arxt.scanQR()
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivityPortrait::class.java.name, scan.component!!.className)
        assertEquals("QR_CODE", scan.getStringExtra(Intents.Scan.FORMATS))

        // The cancelled result is ignored; of the two OK results just one reaches ExecScalar, and
        // the page gets row 0 of processQR.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null)
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "{\"qr\":\"TABLE-9\"}"))
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "TABLE-1"))
        waitFor { urls.isNotEmpty() }
        assertEquals("javascript:javascript:s.processQR(" + JSONObject.quote(qrRow(0)) + ")", urls.single())
        assertEquals(1, calls("ExecScalar").size)
    }
}
