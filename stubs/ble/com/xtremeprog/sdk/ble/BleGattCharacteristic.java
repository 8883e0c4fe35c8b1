/*
 * Replacement for the com.xtremeprog.sdk.ble library, which no registry serves: only the members
 * the app calls, written from those calls over Android's own android.bluetooth API.
 */
package com.xtremeprog.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public class BleGattCharacteristic {
	final BluetoothGattCharacteristic mCharacteristic;

	BleGattCharacteristic(BluetoothGattCharacteristic characteristic) {
		mCharacteristic = characteristic;
	}

	/**
	 * Keeps a copy, so a later change to the caller's array does not change what is written.
	 */
	public boolean setValue(byte[] value) {
		return mCharacteristic.setValue(value.clone());
	}
}
