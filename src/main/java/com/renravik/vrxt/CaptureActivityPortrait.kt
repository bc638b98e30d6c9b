/*
 * Subclasses the barcode scanner's CaptureActivity with no added behaviour, giving it a separate
 * activity class.
 */
package com.renravik.vrxt

import com.journeyapps.barcodescanner.CaptureActivity

class CaptureActivityPortrait : CaptureActivity()
