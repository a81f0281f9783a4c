/*
 * Stand-in for the Google code scanner (play-services-code-scanner): it needs a camera device
 * behind Google Play services, which can't run here; written from the app's calls. How the
 * scanner is to scan: whether the code may be typed in by hand. Formats and zoom are for a
 * camera, which this one is not.
 */
package com.google.mlkit.vision.codescanner;

public final class GmsBarcodeScannerOptions {

    final boolean manualInputAllowed;

    private GmsBarcodeScannerOptions(Builder builder) {
        manualInputAllowed = builder.mManualInputAllowed;
    }

    public static final class Builder {

        private boolean mManualInputAllowed;

        public Builder setBarcodeFormats(int... formats) {
            return this;
        }

        public Builder allowManualInput() {
            mManualInputAllowed = true;
            return this;
        }

        public Builder enableAutoZoom() {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions(this);
        }
    }
}
