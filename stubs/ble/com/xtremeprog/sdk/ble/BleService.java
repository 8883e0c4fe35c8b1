/*
 * Replacement for the com.xtremeprog.sdk.ble library, which no registry serves: only the members
 * the app calls, written from those calls over Android's own android.bluetooth API.
 */
package com.xtremeprog.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds the IBle of this device and broadcasts what the Bluetooth stack reports, each action with
 * the device's address in "ADDRESS".
 */
public class BleService extends Service {
	public static final String BLE_DEVICE_FOUND = "com.xtremeprog.sdk.ble.device_found";
	public static final String BLE_GATT_CONNECTED = "com.xtremeprog.sdk.ble.gatt_connected";
	public static final String BLE_GATT_DISCONNECTED = "com.xtremeprog.sdk.ble.gatt_disconnected";
	public static final String BLE_SERVICE_DISCOVERED = "com.xtremeprog.sdk.ble.service_discovered";
	public static final String BLE_CHARACTERISTIC_READ = "com.xtremeprog.sdk.ble.characteristic_read";
	public static final String BLE_REQUEST_FAILED = "com.xtremeprog.sdk.ble.request_failed";
	public static final String EXTRA_DEVICE = "DEVICE";
	public static final String EXTRA_ADDR = "ADDRESS";
	public static final String EXTRA_VALUE = "VALUE";

	private final IBinder mBinder = new LocalBinder();
	private IBle mBle;

	public class LocalBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}

	public static IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BLE_DEVICE_FOUND);
		filter.addAction(BLE_GATT_CONNECTED);
		filter.addAction(BLE_GATT_DISCONNECTED);
		filter.addAction(BLE_SERVICE_DISCOVERED);
		filter.addAction(BLE_CHARACTERISTIC_READ);
		filter.addAction(BLE_REQUEST_FAILED);
		return filter;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		if (adapter != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			mBle = new AndroidBle(adapter);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Null where the device has no Bluetooth LE.
	 */
	public IBle getBle() {
		return mBle;
	}

	private void bleBroadcast(String action, String address) {
		sendBroadcast(new Intent(action).putExtra(EXTRA_ADDR, address));
	}

	private class AndroidBle implements IBle {
		private final BluetoothAdapter mAdapter;
		// every open connection, and those of them that are connected
		private final Map<String, BluetoothGatt> mGatts = new HashMap<String, BluetoothGatt>();
		private final Set<String> mConnected = new HashSet<String>();

		AndroidBle(BluetoothAdapter adapter) {
			mAdapter = adapter;
		}

		private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				sendBroadcast(new Intent(BLE_DEVICE_FOUND).putExtra(EXTRA_DEVICE, device));
			}
		};

		private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				String address = gatt.getDevice().getAddress();
				if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
					mConnected.add(address);
					bleBroadcast(BLE_GATT_CONNECTED, address);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// a connection that never came up is a failed request
					mGatts.remove(address);
					gatt.close();
					bleBroadcast(mConnected.remove(address) ? BLE_GATT_DISCONNECTED : BLE_REQUEST_FAILED, address);
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				bleBroadcast(status == BluetoothGatt.GATT_SUCCESS ? BLE_SERVICE_DISCOVERED : BLE_REQUEST_FAILED,
						gatt.getDevice().getAddress());
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				String address = gatt.getDevice().getAddress();
				if (status == BluetoothGatt.GATT_SUCCESS) {
					sendBroadcast(new Intent(BLE_CHARACTERISTIC_READ).putExtra(EXTRA_ADDR, address)
							.putExtra(EXTRA_VALUE, characteristic.getValue()));
				} else {
					bleBroadcast(BLE_REQUEST_FAILED, address);
				}
			}
		};

		@Override
		public boolean adapterEnabled() {
			return mAdapter.isEnabled();
		}

		@Override
		public void startScan() {
			mAdapter.startLeScan(mScanCallback);
		}

		@Override
		public void stopScan() {
			mAdapter.stopLeScan(mScanCallback);
		}

		/**
		 * A second request while one is open for the address starts no new connection.
		 */
		@Override
		public boolean requestConnect(String address) {
			if (mGatts.containsKey(address)) {
				return true;
			}
			BluetoothGatt gatt = mAdapter.getRemoteDevice(address).connectGatt(BleService.this, false, mGattCallback);
			if (gatt == null) {
				bleBroadcast(BLE_REQUEST_FAILED, address);
				return false;
			}
			mGatts.put(address, gatt);
			return true;
		}

		@Override
		public boolean discoverServices(String address) {
			BluetoothGatt gatt = mGatts.get(address);
			return gatt != null && gatt.discoverServices();
		}

		@Override
		public ArrayList<BleGattService> getServices(String address) {
			ArrayList<BleGattService> services = new ArrayList<BleGattService>();
			BluetoothGatt gatt = mGatts.get(address);
			if (gatt != null) {
				for (BluetoothGattService s : gatt.getServices()) {
					services.add(new BleGattService(s));
				}
			}
			return services;
		}

		@Override
		public BleGattService getService(String address, UUID uuid) {
			BluetoothGatt gatt = mGatts.get(address);
			BluetoothGattService s = gatt == null ? null : gatt.getService(uuid);
			return s == null ? null : new BleGattService(s);
		}

		@Override
		public boolean requestWriteCharacteristic(String address, BleGattCharacteristic characteristic, String remark) {
			BluetoothGatt gatt = mGatts.get(address);
			return gatt != null && gatt.writeCharacteristic(characteristic.mCharacteristic);
		}

		@Override
		public boolean requestReadCharacteristic(String address, BleGattCharacteristic characteristic) {
			BluetoothGatt gatt = mGatts.get(address);
			return gatt != null && gatt.readCharacteristic(characteristic.mCharacteristic);
		}
	}
}
