/*
 * Stand-in for the Google code scanner (play-services-code-scanner): it needs a camera device
 * behind Google Play services, which can't run here; written from the app's calls. A scanned
 * code: its raw value.
 */
package com.google.mlkit.vision.barcode.common;

public final class Barcode {

    /** Asks the scanner for codes of every format. */
    public static final int FORMAT_ALL_FORMATS = 0;

    private final String mRawValue;

    public Barcode(String rawValue) {
        mRawValue = rawValue;
    }

    public String getRawValue() {
        return mRawValue;
    }
}
