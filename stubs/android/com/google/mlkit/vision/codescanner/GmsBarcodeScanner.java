/*
 * Stand-in for the Google code scanner (play-services-code-scanner): it needs a camera device
 * behind Google Play services, which can't run here; written from the app's calls. There is no
 * camera, so the code is taken by manual input: startScan() shows a dialog asking for it, OK
 * ends the task with a Barcode of the typed value, Cancel (or an empty value) cancels the task.
 * Without allowManualInput() there is no way to scan, and the task fails.
 */
package com.google.mlkit.vision.codescanner;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanner {

    private final Context mContext;
    private final GmsBarcodeScannerOptions mOptions;

    GmsBarcodeScanner(Context context, GmsBarcodeScannerOptions options) {
        mContext = context;
        mOptions = options;
    }

    public Task<Barcode> startScan() {
        final Task<Barcode> task = new Task<>();
        if (!mOptions.manualInputAllowed) {
            task.setException(new UnsupportedOperationException(
                    "No camera here: the code can only be typed in, which needs allowManualInput()"));
            return task;
        }

        final EditText input = new EditText(mContext);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("Code");
        try {
            new AlertDialog.Builder(mContext)
                    .setTitle("Enter the code")
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        String code = input.getText().toString().trim();
                        if (code.isEmpty()) {
                            task.setCanceled();
                        } else {
                            task.setResult(new Barcode(code));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> task.setCanceled())
                    .setOnCancelListener(dialog -> task.setCanceled())
                    .show();
        } catch (RuntimeException e) {
            // For example a context that can't show a dialog.
            task.setException(e);
        }
        return task;
    }
}
