/*
 * Replacement for the com.xtremeprog.sdk.ble library, which no registry serves: only the members
 * the app calls, written from those calls over Android's own android.bluetooth API.
 */
package com.xtremeprog.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BleGattService {
	private final BluetoothGattService mService;

	BleGattService(BluetoothGattService service) {
		mService = service;
	}

	/**
	 * Returns null when the service has no characteristic with this UUID.
	 */
	public BleGattCharacteristic getCharacteristic(UUID uuid) {
		BluetoothGattCharacteristic c = mService.getCharacteristic(uuid);
		return c == null ? null : new BleGattCharacteristic(c);
	}
}
