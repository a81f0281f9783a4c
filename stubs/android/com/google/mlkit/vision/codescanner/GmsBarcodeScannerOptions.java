/*
 * Stand-in for the Google code scanner (play-services-code-scanner): it needs a camera device
 * behind Google Play services, which can't run here; written from the app's calls. How the
 * scanner is to scan: the formats asked for, whether the code may be typed in by hand, and
 * whether the camera may zoom.
 */
package com.google.mlkit.vision.codescanner;

public final class GmsBarcodeScannerOptions {

    final int[] barcodeFormats;
    final boolean manualInputAllowed;
    final boolean autoZoomEnabled;

    private GmsBarcodeScannerOptions(Builder builder) {
        barcodeFormats = builder.mBarcodeFormats;
        manualInputAllowed = builder.mManualInputAllowed;
        autoZoomEnabled = builder.mAutoZoomEnabled;
    }

    public static final class Builder {

        private int[] mBarcodeFormats = new int[0];
        private boolean mManualInputAllowed;
        private boolean mAutoZoomEnabled;

        public Builder setBarcodeFormats(int... formats) {
            mBarcodeFormats = formats.clone();
            return this;
        }

        public Builder allowManualInput() {
            mManualInputAllowed = true;
            return this;
        }

        public Builder enableAutoZoom() {
            mAutoZoomEnabled = true;
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions(this);
        }
    }
}
