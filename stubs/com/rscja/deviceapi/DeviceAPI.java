/*
 * Stand-in for the handheld maker's device API (power LED, vehicle ACC line), hardware this
 * machine does not have: the members the app calls, doing nothing.
 */
package com.rscja.deviceapi;

public class DeviceAPI {

    private static final DeviceAPI instance = new DeviceAPI();

    public static DeviceAPI getInstance() {
        return instance;
    }

    public void GetAccState() {
    }

    public void POWER_LED_ON(String model) {
    }

    public void POWER_LED_OFF(String model) {
    }
}
