/*
 * Singleton that switches the power LED through DeviceAPI. It acts only when DeviceConfiguration
 * reports the one model string these methods check, and on any other model on and off do nothing.
 */
package com.rscja.deviceapi;

public class PowerLED {

	private static PowerLED single = null;

	private final static String TAG = "PowerLED";

	public static synchronized PowerLED getInstance() {
		if (single == null) {
			synchronized (PowerLED.class) {
				if (single == null) {
					single = new PowerLED();
				}
			}
		}
		return single;
	}



	public synchronized void on() {
		if ("CJ6008909".equals(DeviceConfiguration.getModel())) {
			DeviceAPI.getInstance().POWER_LED_ON(DeviceConfiguration.getModel());
		}

	}

	public synchronized void off() {
		if ("CJ6008909".equals(DeviceConfiguration.getModel())) {
			DeviceAPI.getInstance().POWER_LED_OFF(DeviceConfiguration.getModel());
		} 
	}
}
