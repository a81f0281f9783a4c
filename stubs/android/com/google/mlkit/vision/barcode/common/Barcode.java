/*
 * Stand-in for the Google code scanner (play-services-code-scanner): it needs a camera device
 * behind Google Play services, which can't run here; written from the app's calls. A scanned
 * code: its format and its raw value.
 */
package com.google.mlkit.vision.barcode.common;

public final class Barcode {

    /** The format of a code typed in by hand, which has none. */
    public static final int FORMAT_UNKNOWN = -1;
    /** Asks the scanner for codes of every format. */
    public static final int FORMAT_ALL_FORMATS = 0;

    private final int mFormat;
    private final String mRawValue;

    public Barcode(int format, String rawValue) {
        mFormat = format;
        mRawValue = rawValue;
    }

    public int getFormat() {
        return mFormat;
    }

    public String getRawValue() {
        return mRawValue;
    }

    /** The value as shown to the user: the raw value, as codes typed in are plain text. */
    public String getDisplayValue() {
        return mRawValue;
    }
}
