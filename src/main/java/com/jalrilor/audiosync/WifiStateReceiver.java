/*
 * Receives Wi-Fi broadcasts for MainActivity and asks it to refresh the native connection when the
 * network state becomes connected. Signal-strength changes are only printed, and the Wi-Fi on/off
 * branch reads its extra without acting on it.
 */
package com.jalrilor.audiosync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiStateReceiver extends BroadcastReceiver{
	MainActivity mainactivity;
	public WifiStateReceiver(MainActivity activity){  
        mainactivity = activity;   
    }
 
	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println(intent.getAction());
		if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION))//信号强度变化  
	    {
			int strength=getStrength(context);
			System.out.println("当前信号 "+strength);
	    }
		else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))//网络状态变化  
	    	{
			System.out.println("网络状态改变");
	    	// Only the CONNECTED state triggers a refresh, so a disconnect is ignored here.
	    	NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);	    	
	    	if(info.getState().equals(NetworkInfo.State.CONNECTED))//网络连接
	    	    {
	    	    System.out.println("网络连接");
	    	    mainactivity.RefreshWifiConn();
	    	    }	    	
	    	}
		else if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))//wifi状态变化  
	    	{
	    	intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
	    	}
	}	
    public int getStrength(Context context) {  
        WifiManager wifiManager = (WifiManager) context  
                .getSystemService(Context.WIFI_SERVICE);  
        WifiInfo wifiinfo = wifiManager.getConnectionInfo();  
        int strength = 0;  
        // With no BSSID the device isn't associated, so strength stays 0; otherwise RSSI maps to a
        // level from 0 to 4.
        if (wifiinfo.getBSSID() != null) {  
            strength = WifiManager.calculateSignalLevel(wifiinfo.getRssi(), 5);  
        }  
        return strength;  
    }
 
}
