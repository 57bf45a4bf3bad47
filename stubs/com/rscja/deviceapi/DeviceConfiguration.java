/*
 * Stand-in for the handheld maker's device configuration: this machine is not one of its
 * handhelds, so the model is the platform's own.
 */
package com.rscja.deviceapi;

public class DeviceConfiguration {

    public static String getModel() {
        return android.os.Build.MODEL;
    }
}
