package com.welsaza.nv.enventa.mobile.shop;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A random id per installation. It is made once, kept in a file in the app's files directory, and
 * so lives until the app's data is cleared or the app is removed.
 */
public final class Installation {

    private static final String FILE_NAME = "INSTALLATION";

    private static String sId;

    private Installation() {
    }

    public static synchronized String id(Context context) {
        if (sId == null) {
            final File file = new File(context.getFilesDir(), FILE_NAME);
            try {
                if (!file.exists()) {
                    write(file);
                }
                sId = read(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sId;
    }

    private static String read(File file) throws IOException {
        final byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void write(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
