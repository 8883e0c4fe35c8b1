/*
 * Entry shown in the home grid: either a single light, with its Bluetooth device and database
 * record, or a group, with isGroup set, a group record and member lights. addLightDevice keeps
 * members unique by Bluetooth address and returns false on a duplicate.
 */
package com.sydator.tintlink.data;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class LightDevice {

	public DatabaseHelper.GroupData gd;
	public DatabaseHelper.LightData ld;
	public List<LightDevice> ldList = new ArrayList<LightDevice>();
	public boolean isGroup = false;

	public boolean isOn = true; // default on
	public boolean isConnect = false;// default no connect
	public BluetoothDevice btDevice;

	public boolean addLightDevice(LightDevice ld) {
		// 重复
		for (LightDevice ldv : ldList) {
			if (ldv.btDevice.getAddress().equals(ld.btDevice.getAddress())) {
				return false;
			}
		}
		return ldList.add(ld);
	}

}
