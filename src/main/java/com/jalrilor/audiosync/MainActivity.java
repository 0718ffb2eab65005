/*
 * Main screen of the app. onCreate starts the native service, posts an ongoing notification and
 * registers for network changes so the native connection is refreshed. Core events arrive on
 * mHandler, and received packets go to HandleRecv, which moves the screen between three states and
 * creates or retunes the AudioSync player when an audio-format packet arrives. The listen and stop
 * buttons send a state-sync packet through Core before changing the screen. onDestroy unregisters
 * the receiver, stops the service and stops playback.
 */
package com.jalrilor.audiosync;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;

public class MainActivity extends Activity {
	private WifiManager wifiManager;
	private Core core = null;
	private AudioSync audiosync = null;
	private Thread RecordThread = null;
	
	NotificationCompat.Builder mBuilder;
	public NotificationManager mNotificationManager;
	int notifyId = 100;
	//{version 1byte}{magic 1byte}{source_type 1byte}{option 1byte}{id 2byte}{length 2byte}{data xxlength}
	private int m_nState;
	private final int S_UNCONN = 1;
	private final int S_CONN = 2;
	private final int S_PLAY = 3;	

	private void output(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	
	private void printdebug(String str) {
		System.out.println(str);
	}
	/**
	 * Created on the UI thread, so messages posted by Core.callback run here and may update views.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Core.MSG_GETIP:
				byte[] data = (byte[]) msg.obj;
				// Decoded with the platform default charset.
				String str = new String(data);
				output(str);
				break;
			case Core.MSG_CONNECT:
				printdebug("connect");
				// Only leaves the unconnected state; a connect event while connected or playing
				// changes nothing.
				if (m_nState == S_UNCONN)
					SetState(S_CONN);
				break;
			case Core.MSG_SYNCCONN:
				printdebug("sync");
				break;			
			case Core.MSG_RECV:
				HandleRecv((byte[]) msg.obj);
				break;
			}
		}
	};
	WifiStateReceiver wifiReceiver = null;
	private int frequence = 8000;
	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main);
//<<<<<<< Set the custom title
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title); 
        
        m_nState = S_UNCONN;
        
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
        String deviceID = telephonyManager.getDeviceId();
        printdebug("log here");
        printdebug(deviceID);
        
        core = new Core(mHandler);
        // Started once here and stopped in onDestroy.
        core.StartService();
        
        setMenuBackGround();
        MobclickAgent.updateOnlineConfig(this);
        
//<<<<<<<<<<<<<<<<Notification
        wifiManager=(WifiManager)getSystemService(WIFI_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
	        mBuilder.setContentTitle("同步听")//状态栏中显示的名字
	        .setContentIntent(getDefalutIntent(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK))  
	        .setTicker("同步听")
	        .setWhen(System.currentTimeMillis())
	        .setPriority(Notification.PRIORITY_DEFAULT) 	        
	        .setOngoing(true)
            .setSmallIcon(R.drawable.ic_launcher);//通知中显示的图标 
        mNotificationManager =
        	       (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Ongoing, so it stays until cancelled by notifyId, which the exit menu item does.
        mNotificationManager.notify(notifyId, mBuilder.build());
	        
	    wifiReceiver = new WifiStateReceiver(this);  
	    IntentFilter filter = new IntentFilter();  
	    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);  
	    // Only the network-state action is registered, so that is the only WifiStateReceiver
	    // branch that runs.
	    registerReceiver(wifiReceiver, filter);
	}
	public void RefreshWifiConn(){
		core.RefreshWifiConn();
	}
	/**
	 * The flags argument is ignored: the intent always carries reset-task and new-task flags and
	 * uses request code 1. The component name is the package name plus the class name relative to
	 * the package.
	 */
	public PendingIntent getDefalutIntent(int flags){
		Intent appIntent = new Intent(Intent.ACTION_MAIN); 
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);    
		appIntent.setComponent(new ComponentName(this.getPackageName(), this.getPackageName()+"."+this.getLocalClassName()));  
		appIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);  
		PendingIntent pendingIntent=PendingIntent.getActivity(this, 1, appIntent, 0);  
		return pendingIntent;
	}
	@Override
	protected void onDestroy() { 
		
    	// Unregistered first so no further network event calls into core after StopService.
    	if (wifiReceiver!=null)
            unregisterReceiver(wifiReceiver);  
		core.StopService();
		if (audiosync != null)
			audiosync.Stop();
		super.onDestroy();
	}
	/**
	 * Calls the hidden setWifiApEnabled method by reflection; any exception, such as a missing
	 * method, is printed and reported as false.
	 */
	public boolean setWifiApEnabled(boolean enabled) {
		boolean back = false;
        if (enabled)
        	wifiManager.setWifiEnabled(false);
		try {
			WifiConfiguration apConfig = new WifiConfiguration();
			// 配置热点的名称
			apConfig.SSID = "YRCCONNECTION";
			// 配置热点的密码
			apConfig.preSharedKey = "YOUR_AP_PASSWORD";
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			back = (Boolean) method.invoke(wifiManager, apConfig, enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return back;
	}

	public void clickSend(View v) {
		core.TestCloseSocket();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_exit){
			// Sends the connected-state sync before the process ends.
			Stop();
			// 取消一个指定通知
			mNotificationManager.cancel(notifyId);
			finish();
			System.exit(0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	protected void setMenuBackGround() {
		  
		// Replaces inflation only for the legacy icon menu view; returning null for any other name
		// leaves default inflation in place.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
		      
		      
		    @Override
		    public View onCreateView(String name, Context context, AttributeSet attrs) {
		        if(name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuView")) {
		              
		              
		            try { 
		                LayoutInflater f = (LayoutInflater) context.getSystemService(
		                        Context.LAYOUT_INFLATER_SERVICE); 
		                final View v = f.createView(name, null, attrs); 
		                  
		                // Posted so the background is set after onCreateView returns the view
		                // built from attrs.
		                new Handler().post(new Runnable() { 
		                    public void run() { 
		                        v.setBackgroundResource(R.color.titlebkcolor); // menu背景色
		                    } 
		                }); 
		                return v; 
		            } catch (InflateException e) { 
		                e.printStackTrace();
		            } catch (ClassNotFoundException e) { 
		                e.printStackTrace();
		            } 
		              
		        } 
		        return null; 
		    }
		});
	}

	/**
	 * Unconnected shows the connect text, connected shows the listen button, and any other value,
	 * including S_PLAY or an unknown number from a peer, shows the stop button.
	 */
	private void SetState(int nState) {
		m_nState = nState;
		TextView tv=(TextView)findViewById(R.id.txtConnect);
		Button btnListen=(Button)findViewById(R.id.btnListen);
		Button btnStop=(Button)findViewById(R.id.btnStop);
		if (S_UNCONN == nState) {
			tv.setVisibility(View.VISIBLE);
			btnListen.setVisibility(View.GONE);
			btnStop.setVisibility(View.GONE);
		}else if (S_CONN == nState) {		
			tv.setVisibility(View.GONE);
			btnListen.setVisibility(View.VISIBLE);
			btnStop.setVisibility(View.GONE);
		}else {
			tv.setVisibility(View.GONE);
			btnListen.setVisibility(View.GONE);			
			btnStop.setVisibility(View.VISIBLE);			
		}
	}

    public void clickListen(View v) {
    	MobclickAgent.onEvent(this, "clickListen");
    	// Payload is four chars with the state in the first and zeros after, e.g. S_PLAY gives
    	// {3,0,0,0}.
    	m_nState = S_PLAY;
		char[] data = new char[4];
		for (int i=0;i<4;i++)data[i] = 0;
		data[0] = (char) m_nState;
		core.Send(Core.ID_STATESYNC, data, 4);
		SetState(S_PLAY);
	}
    void Stop(){
		// Only sends the sync; callers update the views themselves, as clickStop does.
		m_nState = S_CONN;
		char[] data = new char[4];
		for (int i=0;i<4;i++)data[i] = 0;
		data[0] = (char) m_nState;
		core.Send(Core.ID_STATESYNC, data, 4);  
    }
	public void clickStop(View v) {
		MobclickAgent.onEvent(this, "clickStop");
		Stop();
		SetState(S_CONN);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the home screen instead of finishing, so the activity and playback keep
        // running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
        	Intent intent = new Intent(Intent.ACTION_MAIN);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.addCategory(Intent.CATEGORY_HOME);
        	startActivity(intent);
            return true;  
        } 
        return super.onKeyDown(keyCode, event);  
	}

	  
    @Override  
    public void onResume() {  
        super.onResume();  
        MobclickAgent.onResume(this);  
    }  
      
    @Override  
    public void onPause() {  
        super.onPause();  
        MobclickAgent.onPause(this);  
    } 
	/**
	 * Little-endian 16-bit read; bytes 0x11,0x01 give 0x0111, which is ID_AUDIOFORMAT.
	 */
	private short getShort(byte[] b,int index) {  
        return (short) (((b[index + 1] << 8) | b[index + 0] & 0xff));  
	}  
	/**
	 * Little-endian 32-bit read with each byte masked into its own position; bytes 0x40,0x1F,0,0
	 * give 0x1F40 = 8000.
	 */
	public static int getInt(byte[] res, int index) {
		int targets = (res[index + 0] & 0xff) | ((res[index + 1] << 8) & 0xff00)
				| ((res[index + 2] << 24) >>> 8) | (res[index + 3] << 24);
		return targets;
	}	
	private void HandleRecv(byte[] data) {
		Log.d("HandleRecv", "data.length = "+data.length);
		// The header is 8 bytes, so a shorter packet is dropped, and an empty one is taken as a
		// lost connection.
		if (data.length < 8){
			Log.e("HandleRecv","data.length < 8");
			if (data.length == 0)
				SetState(S_UNCONN);
			return;		
		}
		Packet pkt = new Packet();
		pkt.version = data[0];
		pkt.magic = data[1];
		pkt.sourcetype = data[2];
		pkt.option = data[3];
		pkt.id = getShort(data, 4);
		pkt.length = getShort(data, 6);
		Log.d("HandleRecv" ,""+pkt.id);
		switch (pkt.id){
		case Core.ID_DISCONNECT:
			SetState(S_UNCONN);
			break;
		case Core.ID_AUDIOFORMAT:
			// The sample rate is the 4 bytes right after the header.
			if (data.length < 12) {
				Log.e("HandleRecv", "data.length < 12");
				break;
			}
			int nSamplesPerSec = getInt(data,8);
			Log.d("HandleRecv" ,""+nSamplesPerSec);
			// The first format packet builds the player; later ones only change the existing
			// track's rate.
			if (audiosync == null) {
				try {
					audiosync = new AudioSync(mHandler,nSamplesPerSec);
				} catch (IllegalArgumentException e) {
					Log.e("HandleRecv", "unsupported sample rate " + nSamplesPerSec);
					// Skips SetState, so the screen stays as it was.
					break;
				}
			} else
				audiosync.SetFrequency(nSamplesPerSec);
			SetState(S_PLAY);
			break;
		case Core.ID_STATESYNC:
			if (data.length < 12) {
				Log.e("HandleRecv", "data.length < 12");
				break;
			}
			int nState = getInt(data,8);
			// The peer's value is applied directly; anything but 1 or 2 shows the playing layout.
			SetState(nState);
			break;			
		}
	}
}
