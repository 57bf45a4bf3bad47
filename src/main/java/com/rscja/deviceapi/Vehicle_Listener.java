/*
 * Turns vehicle power broadcasts into onUEvent callbacks. The constructor registers a receiver for
 * the lowvoltage action, and the receiver parses the voltage extra into a name and an integer.
 * release unregisters it. requestGetAccState only forwards a request to DeviceAPI.
 */
package com.rscja.deviceapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * @Description: 监听汽车电源接口
 *  
 */

public abstract class Vehicle_Listener {
	
	
	private Object object = new Object();
	private String TAG = "LowVoltage_ACC";
	private Receiver receiver;
	private Context myContext;
	
	public Vehicle_Listener(Context context) {
		super();
		myContext = context;
		Log.i("LowVoltage_ACC","Vehicle_Listener");
			IntentFilter filter = new IntentFilter(
					"com.android.broadcast.lowvoltage");
			context.registerReceiver(getReceiver(), filter);	
	}
	public void requestGetAccState(){
		DeviceAPI.getInstance().GetAccState();
	}
   	/**
   	 * Nulling both fields makes a second release do nothing.
   	 */
   	public void release(){
		if(myContext!=null && receiver!=null){
			myContext.unregisterReceiver(receiver);
			receiver=null;
			myContext=null;
		}
	}
   	 private Receiver getReceiver(){
			if(receiver==null){
				receiver=new Receiver();
			}
			return receiver;
	    }
	   private class Receiver extends BroadcastReceiver{

		@Override
		
		public void onReceive(Context context, Intent intent) {
			String name = "";
			int value = -1;
			String str =intent.getStringExtra("voltage");
			if (str == null) {
				return;
			}
			str = str.trim();
			Log.e(TAG, str);
				// "voltage" is tested before "ACC", so text holding both is reported as voltage.
				// For example, "voltage3" gives (voltage, 3), while an unknown level such as
				// "voltage9" keeps -1.
				if(str.contains("voltage"))
				{
					    name = "voltage";
						if(str.equals("voltage1"))
						{
							value = 1;
						}else if(str.equals("voltage2")){
							value = 2;
						}else if(str.equals("voltage3")){
							value = 3;
						}else if(str.equals("voltage4")){
							value = 4;
						}
						
					}else if(str.contains("ACC"))
					{
						    name = "ACC";
							// "ACC ON" gives 1 and "ACC OFF" gives 0; any other ACC text keeps -1.
							if(str.contains("ON"))
							{
								value = 1;
							}else if(str.contains("OFF")){
								value = 0;
							}
							
						}
			
			
			Log.i(TAG,str); 
			// Text matching neither keyword leaves name empty and produces no callback.
			if(!name.equals("")){
			     onUEvent(name,value);

			}
			
		}   
		   
	   }  	    
	
	   protected abstract void onUEvent(String name, Object value );   
	
}
