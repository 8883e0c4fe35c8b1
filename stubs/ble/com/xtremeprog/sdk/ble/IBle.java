/*
 * Replacement for the com.xtremeprog.sdk.ble library, which no registry serves: only the members
 * the app calls, written from those calls over Android's own android.bluetooth API.
 */
package com.xtremeprog.sdk.ble;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The Bluetooth LE calls of the app. Results come back as broadcasts of BleService's actions.
 */
public interface IBle {

	public boolean adapterEnabled();

	public void startScan();

	public void stopScan();

	public boolean requestConnect(String address);

	public boolean discoverServices(String address);

	public ArrayList<BleGattService> getServices(String address);

	public BleGattService getService(String address, UUID uuid);

	public boolean requestWriteCharacteristic(String address, BleGattCharacteristic characteristic, String remark);

	public boolean requestReadCharacteristic(String address, BleGattCharacteristic characteristic);
}
