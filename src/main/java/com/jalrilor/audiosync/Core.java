/*
 * Java side of the native library Core, loaded when the class is first initialised, before any
 * native method can run. The native methods start and stop the service, send text or typed
 * messages, and refresh the Wi-Fi connection. callback turns an event code and its bytes into a
 * Message for the handler given at construction, so MainActivity handles the event on its thread.
 */
package com.jalrilor.audiosync;

import android.os.Handler;
import android.util.Log;

public class Core {
	public static final int MSG_GETIP = 0x1001;
	public static final int MSG_RECV = 0x1002;
	public static final int MSG_CONNECT = 0x1003;
	public static final int MSG_SYNCCONN = 0x1004;	
	
	/**
	 * Values of a packet's id field, which MainActivity.HandleRecv switches on.
	 */
	public final static short ID_DISCONNECT = (0x0100+1);
    public final static short ID_CONNECTED = (0x0100+0x10);
    public final static short ID_AUDIOFORMAT = (0x0100+0x11);
    public final static short ID_STATESYNC = (0x0100+0x12);
    
    public final static short ID_SYNCFILE = (0x0100+0x20);
    
	public native int TestCloseSocket();
	
	public native String GetCpuID();
	public native int StartService();
	public native int StopService();	
	public native int Send(String s);
	public native int Send(short id,char[] buffer,int bufferlen);
	public native int RefreshWifiConn();
	
	private Handler mHandler;

	public Core(Handler handle) {
		mHandler = handle;
	}

	public void callback(int nMsgID,byte[] data) {
		Log.d("callback", ""+data.length);
		// The message's what is the event code and its obj is the byte array itself.
		mHandler.obtainMessage(nMsgID, data).sendToTarget();
	}
	
	static {
        System.loadLibrary("Core");
    }
}
