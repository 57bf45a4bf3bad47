/*
 * Reads needle tags from the LF reader and posts each result to rfidHandler. A hit sets arg1 to 1
 * with the EPC string in obj; a miss sets arg1 to 0. arg2 always carries the tag type. In auto
 * mode the thread repeats every mTime milliseconds until cancel is called; otherwise it reads once
 * and ends. threadStop is false from construction until the loop exits, so isStop tells callers
 * whether the thread has finished.
 */
package com.galrinex;

import android.os.Message;

public class ScanThread extends Thread {
    private int mTime;
    private int mTagType;
    private boolean mIsAuto;
    private volatile boolean threadStop = true;

    public ScanThread(boolean isAuto, int time){
        mIsAuto = isAuto;
        mTime = time;
        mTagType = 0; // needle tag
        threadStop = false;
    }

    public void run() {
        super.run();
        while (true) {
            String epc = null;
            Message msg = GalriNexApp.rfidHandler.obtainMessage();

            if (mTagType == 0) epc = GalriNexApp.mLF.readWithNeedleTag();

            if (epc == null) {
                msg.arg1 = 0;
                msg.arg2 = mTagType;
            }
            else {
                msg.arg1 = 1;
                msg.arg2 = mTagType;
                msg.obj = epc;
            }
            GalriNexApp.rfidHandler.sendMessage(msg);

            if (mIsAuto) {
                try {
                    // An interrupt only prints its trace and does not end the loop; only cancel
                    // stops auto mode.
                    sleep(mTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The stop flag is checked after the sleep, so a cancel takes effect only once the
            // current read and pause have finished.
            if (!mIsAuto || threadStop)
                break;
        }
        threadStop = true;
    }

    public boolean isStop() {
        return threadStop;
    }

    public void cancel() {
        this.threadStop = true;
    }
}
