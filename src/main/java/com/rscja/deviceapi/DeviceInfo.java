/*
 * Asks another component for the CPU temperature over broadcasts and hands the answer to a
 * subclass. The constructor registers a receiver, requestGetCPUTemperature sends the request, and
 * the receiver turns each response into a call to getDeviceInfo. Call release to unregister the
 * receiver before the context goes away.
 */
package com.rscja.deviceapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public abstract class DeviceInfo {
	private String TAG="DeviceInfo";
	private static DeviceInfo single=null;
	public enum InfoType{
		CPUTEMPERATURE,
	}
	
	private  final static String ACTION_CPUTEMPERATURE_REQUEST = "cputemperature_request";
	private  final static String ACTION_CPUTEMPERATURE_RESPONSE = "cputemperature_response";
	private Receiver receiver;
	private Context mContext;
	private static int temperature=10101;
	/**
	 * Registration happens here, so an instance listens from construction until release.
	 */
	public DeviceInfo(Context context){
		Log.e(TAG, "DeviceInfo");
		mContext=context;
		IntentFilter mfilter=new IntentFilter("com.android.response.cpuTemperature");
		mfilter.addAction(ACTION_CPUTEMPERATURE_RESPONSE);
		mContext.registerReceiver(getReceiver(), mfilter);
	}
	public void release(){
		if(mContext!=null && receiver!=null){
			mContext.unregisterReceiver(receiver);
		}
	}
	public synchronized void requestGetCPUTemperature(){
 		  Intent intent = new Intent("com.android.broadcast.request.cpuTemperature");
           intent.putExtra("request", "cpuTemperature");
           // setAction replaces the action given to the Intent constructor, so the broadcast goes
           // out as cputemperature_request.
           intent.setAction(ACTION_CPUTEMPERATURE_REQUEST);
           mContext.sendBroadcast(intent);   	
	}
	
	private Receiver getReceiver(){
		receiver=new Receiver();
		return receiver;
	}
	private class Receiver  extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			 Log.e(TAG, "BroadcastReceiver getAction="+intent.getAction());
			 if(intent.getAction().equals(ACTION_CPUTEMPERATURE_RESPONSE)){  
	     		  // A response without the extra reports 0.
	     		  int value=intent.getIntExtra("cpuTemperature", 0);
	     		 getDeviceInfo(InfoType.CPUTEMPERATURE,String.valueOf(value));
	     		 Log.e(TAG, ""+value);
			 }
		}
		
	}
	/**
	 * Called from onReceive with the temperature as a decimal string; for example, an extra of 45
	 * arrives as "45".
	 */
	public abstract void getDeviceInfo(InfoType type,String value);
	
}
