/*
 * Stand-in for the handheld's built-in LF (134.2 kHz needle-tag) reader from the device maker's
 * SDK, a device this machine does not have: the members the app calls; no reader answers here.
 */
package com.rscja.deviceapi;

public class RFIDWithLF {

    private static RFIDWithLF instance;

    public static synchronized RFIDWithLF getInstance() {
        if (instance == null)
            instance = new RFIDWithLF();
        return instance;
    }

    /** No reader is built in here, so it cannot be opened. */
    public boolean initWithNeedleTag() {
        return false;
    }

    /** Null: no tag was read. */
    public String readWithNeedleTag() {
        return null;
    }

    public void free() {
    }
}
