package com.android.barcodes;

import com.google.zxing.Result;

/**
 * A generic interface for the Activity where the Barcodes intent is running.
 */
public interface BarcodesCaptureActivity {

  /**
   * Lets shared barcode-scanning code drive whichever Activity hosts capture.
   */
  public void drawViewfinder();
  public void handleDecode(Result rawResult, int duration);
  public void resetStatusViewColor();

}
