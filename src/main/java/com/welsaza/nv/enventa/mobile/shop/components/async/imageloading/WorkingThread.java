package com.welsaza.nv.enventa.mobile.shop.components.async.imageloading;

/**
 * A worker thread that carries buffers for reuse by every job it runs, so loading an image does
 * not allocate them anew. The static getters hand out the buffers of the current thread.
 */
public class WorkingThread extends Thread {

    /**
     * Size of each byte buffer, also the size BitmapFactory recommends for inTempStorage.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    private final StringBuilder[] mStringBuilders = new StringBuilder[1];
    private final byte[][] mByteArrayBuffers = new byte[2][];

    public WorkingThread(Runnable runnable, String name) {
        super(runnable, name);
    }

    /**
     * Returns the current thread's builder in the given slot, which still holds what it was last
     * given. A thread that is not a WorkingThread gets a new builder.
     */
    public static StringBuilder getOrCreateStringBuilder(int slot) {
        final Thread current = Thread.currentThread();
        if (!(current instanceof WorkingThread)) {
            return new StringBuilder();
        }
        final StringBuilder[] builders = ((WorkingThread) current).mStringBuilders;
        if (builders[slot] == null) {
            builders[slot] = new StringBuilder();
        }
        return builders[slot];
    }

    /**
     * Returns the current thread's buffer in the given slot (0 or 1), or null if the current
     * thread is not a WorkingThread.
     */
    public static byte[] getByteArrayBuffer(int slot) {
        final Thread current = Thread.currentThread();
        if (!(current instanceof WorkingThread)) {
            return null;
        }
        final byte[][] buffers = ((WorkingThread) current).mByteArrayBuffers;
        if (buffers[slot] == null) {
            buffers[slot] = new byte[BUFFER_SIZE];
        }
        return buffers[slot];
    }
}
