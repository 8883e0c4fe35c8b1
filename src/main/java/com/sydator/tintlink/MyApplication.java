/*
 * Holds application-wide state for Bluetooth LE lights. At start it binds to BleService and keeps
 * the IBle it exposes, and it stores maps keyed by device address for write and read
 * characteristics and for connected device names. It also keeps a table from device name to a
 * feature string. sendCmd and readValue look up characteristics only in those maps, so they do
 * nothing for an address until other code has filled them. mBle stays null until the service
 * connection callback runs. The class also provides a progress-dialog helper and a 300 ms throttle
 * for music sends.
 */
package com.sydator.tintlink;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.xtremeprog.sdk.ble.BleGattCharacteristic;
import com.xtremeprog.sdk.ble.BleService;
import com.xtremeprog.sdk.ble.IBle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApplication extends Application
{
	public IBle mBle;
	public BleService mService;

	public static final String SERVICE_ID = "0000FFF0-0000-1000-8000-00805F9B34FB";
	public static final String CHARACTER_ID = "0000FFF1-0000-1000-8000-00805F9B34FB";
	public static final String STATUS_CHARACTER_ID = "0000FFF2-0000-1000-8000-00805F9B34FB";
	/**
	 * Feature strings that are stored as values in LightNames and returned by getLightType.
	 */
	public static final String ALL_FUNCTION = "RGBCW";
	public static final String NO_CCT1_FUNCTION = "RGRW";
	public static final String NO_CCT2_FUNCTION = "RGBC";
	public static final String WHITE_ONLY_FUNCTION = "CW";
	public static final String TIMER_ONLY_FUNCTION = "TIMER";

	// 设备白光是否重置
	public Map<String, Boolean> isWhiteReset = new HashMap<String, Boolean>();

	/**
	 * Keyed by device address: sendCmd writes through gattChMap, and readValue reads through
	 * gattChReadMap.
	 */
	public HashMap<String, BleGattCharacteristic> gattChMap = new HashMap<String, BleGattCharacteristic>();
	public HashMap<String, BleGattCharacteristic> gattChReadMap = new HashMap<String, BleGattCharacteristic>();
	// 连接列表
	public HashMap<String, String> deviceName = new HashMap<String, String>();
	// 连接失败设备
	public List<String> connnectFailed = new ArrayList<String>();
	// 是否已经发一次发现服务过
	public List<String> hasSendDiscover = new ArrayList<String>();
	public byte[] statusValue = null;
	public int whiteCCTSeekValue = 0;
	public int whiteBightnessSeekValue = 0;
	public Map<String, String> LightNames = new HashMap<String, String>();


	@Override
	public void onCreate()
	{
		super.onCreate();

		Intent mServiceIntent = new Intent(this, BleService.class);
		// Binding is asynchronous: mService and mBle are set only later in onServiceConnected, and
		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		// Maps each advertised device name to the feature string for that model; an unlisted name
		// has no entry.
		LightNames.clear();
		// 设备名 -> 支持的功能
		LightNames.put("Tint B7", MyApplication.ALL_FUNCTION);
		LightNames.put("B710", MyApplication.ALL_FUNCTION);
		LightNames.put("B720", MyApplication.ALL_FUNCTION);
		LightNames.put("B730", MyApplication.ALL_FUNCTION);
		LightNames.put("Tint B7C", MyApplication.NO_CCT2_FUNCTION);
		LightNames.put("Tint B7W", MyApplication.NO_CCT1_FUNCTION);
		LightNames.put("Tint B7S", MyApplication.WHITE_ONLY_FUNCTION);
		LightNames.put("Tint B9", MyApplication.ALL_FUNCTION);
		LightNames.put("B910", MyApplication.ALL_FUNCTION);
		LightNames.put("B930", MyApplication.ALL_FUNCTION);
		LightNames.put("Tint B9C", MyApplication.NO_CCT2_FUNCTION);
		LightNames.put("Tint B9W", MyApplication.NO_CCT1_FUNCTION);
		LightNames.put("Tint B9S", MyApplication.WHITE_ONLY_FUNCTION);
		LightNames.put("SML-c9", MyApplication.ALL_FUNCTION);
		LightNames.put("SML-w7", MyApplication.WHITE_ONLY_FUNCTION);
		LightNames.put("ledergb", MyApplication.ALL_FUNCTION);
		LightNames.put("BeeWi SmartLite", MyApplication.ALL_FUNCTION);
		LightNames.put("Strip_RGBC", MyApplication.NO_CCT2_FUNCTION);
		LightNames.put("Strip S20", MyApplication.NO_CCT2_FUNCTION);
		LightNames.put("S1", MyApplication.NO_CCT2_FUNCTION);
		LightNames.put("Tint S2", MyApplication.NO_CCT2_FUNCTION);
		LightNames.put("K4", MyApplication.NO_CCT1_FUNCTION);
		LightNames.put("P9", MyApplication.NO_CCT1_FUNCTION);
		LightNames.put("H1", MyApplication.TIMER_ONLY_FUNCTION);
		LightNames.put("B530", MyApplication.ALL_FUNCTION);
		LightNames.put("SimpleBLEPeripheral", TIMER_ONLY_FUNCTION);

	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
		unbindService(mServiceConnection);
	}
	
	
	/**
	 * Looks up in two steps, first from address to device name in deviceName and then from name to
	 * features in LightNames. It returns null when the address is unknown or its name is not in
	 * the table. For example, an address whose name is "B720" yields "RGBCW".
	 */
	public String getLightType(String address)
	{
		return LightNames.get(deviceName.get(address));
	}
	
	

	public IBle getIBle()
	{
		return mBle;
	}

	/**
	 * Writes the same bytes to every address that has a characteristic in gattChMap and silently
	 * skips addresses without one. The value is set on each address's characteristic object before
	 * its write request is queued.
	 */
	public void sendCmd(String[] address, byte[] cmd)
	{

		int len = address.length;
		for (int i = 0; i < len; i++)
		{
			BleGattCharacteristic gc = gattChMap.get(address[i]);

			if (gc != null)
			{
				gc.setValue(cmd);
				mBle.requestWriteCharacteristic(address[i], gc, "");
			}
		}
	}
	

	/**
	 * Unlike sendCmd, this reads from only the first address that has a read characteristic and
	 * then stops. For example, with {A, B} and only B in gattChReadMap, only B is read.
	 */
	public void readValue(String[] address)
	{

		int len = address.length;
		for (int i = 0; i < len; i++)
		{
			BleGattCharacteristic gc = gattChReadMap.get(address[i]);

			if (gc != null)
			{
				mBle.requestReadCharacteristic(address[i], gc);
				break;
			}
		}
	}

	ProgressDialog proDialog;
	
	/**
	 * Each call replaces proDialog, so dismissDialog can close only the dialog shown most
	 * recently.
	 */
	public void showDialog(Context mContext, String msg){
		proDialog = new ProgressDialog(mContext, android.R.style.Theme_Holo_Panel);
		proDialog.setMessage(msg);
		proDialog.show();
	}
	
	public void dismissDialog(){
		if(proDialog!=null)
			proDialog.dismiss();
	}
	/**
	 * Static so the throttle is shared by every caller. It returns true at most once per 300 ms,
	 * and rejected calls do not move the timestamp. Calls at 0, 200 and 350 ms after a success
	 * return false, false and true.
	 */
	static long now = 0;
	public boolean canMusicSend(){
		if (System.currentTimeMillis() - now < 300)
			return false;

		now = System.currentTimeMillis();
		return true;
	}
	

	/**
	 * The binder is cast to BleService.LocalBinder, which requires an in-process binding. On
	 * disconnect only mService is cleared, and mBle keeps its last value.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			mService = ((BleService.LocalBinder)service).getService();
			mBle = mService.getBle();
			if (mBle != null)
			{
				mBle.adapterEnabled();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			mService = null;
		}
	};


}
