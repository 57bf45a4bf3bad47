/*
 * Stand-in for the handheld's built-in LF (134.2 kHz needle-tag) reader from the device maker's
 * SDK, a device this machine does not have: the members the app calls. It opens, and a read
 * returns the needle tag a caller has put on the reader, once.
 */
package com.rscja.deviceapi;

public class RFIDWithLF {

    private static RFIDWithLF instance;

    private String tag;

    public static synchronized RFIDWithLF getInstance() {
        if (instance == null)
            instance = new RFIDWithLF();
        return instance;
    }

    public boolean initWithNeedleTag() {
        return true;
    }

    /** The tag on the reader, taken off by the read; null: no tag was read. */
    public synchronized String readWithNeedleTag() {
        String read = tag;
        tag = null;
        return read;
    }

    /** Puts a needle tag on the reader for the next read. */
    public synchronized void putTag(String tag) {
        this.tag = tag;
    }

    public void free() {
    }
}
