package com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.utils;

import android.os.Build;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and file helpers of the image loader.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * True if the image cache may go to external storage: the storage is mounted, and the API
     * level is below 30, from which on an app may no longer write outside its own folders there.
     */
    public static boolean isExternalCacheAvailable() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Two lower-case hex digits per byte.
     */
    public static String bytesToHexString(byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Copies everything from in to out and flushes out, so a failing write shows here and not on
     * close. A null buffer is replaced by a new one.
     */
    public static void copyStreams(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        final byte[] buf = (buffer != null) ? buffer : new byte[8 * 1024];
        int read;
        while ((read = in.read(buf)) != -1) {
            out.write(buf, 0, read);
        }
        out.flush();
    }

    /**
     * Closes both, each one may be null; errors on close are ignored.
     */
    public static void safelyClose(Closeable first, Closeable second) {
        close(first);
        close(second);
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Ignored: nothing more can be done with the stream.
            }
        }
    }

    /**
     * True if folder is one of the parent folders of child, at any depth.
     */
    public static boolean isParentFolder(File child, File folder) {
        final File target = folder.getAbsoluteFile();
        for (File parent = child.getAbsoluteFile().getParentFile(); parent != null; parent = parent.getParentFile()) {
            if (parent.equals(target)) {
                return true;
            }
        }
        return false;
    }
}
