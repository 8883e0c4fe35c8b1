/*
 * Stand-in lamp, a device: plays a Bluetooth LE lamp under Robolectric. Not the lamp's firmware:
 * it answers scans, accepts a GATT connection with service FFF0, keeps every frame written to
 * FFF1 and holds on FFF2 the status its creator gives.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Lamp {
	public static final UUID SERVICE = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
	public static final UUID WRITE = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
	public static final UUID STATUS = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
	/** the status Android reports for a connection that could not be made */
	static final int GATT_ERROR = 133;

	public final BluetoothDevice device;
	public final String address;
	/** every frame written to FFF1, oldest first */
	public final List<byte[]> frames = new ArrayList<byte[]>();
	private final BluetoothGattService service;
	private BluetoothGatt gatt;

	/**
	 * A lamp with a null status never connects: each connection attempt fails.
	 */
	public Lamp(String name, String address, byte[] status) {
		this.address = address;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic statusCharacteristic = new BluetoothGattCharacteristic(STATUS,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		statusCharacteristic.setValue(status);
		service.addCharacteristic(statusCharacteristic);
		final boolean connects = status != null;
		shadowOf(device).setGattConnectionInterceptor(g -> accept(g, connects));
	}

	/** Answers every scan that is running. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			callback.onLeScan(device, -50, new byte[0]);
		}
	}

	/** Drops the connection, as a lamp that is switched off at the wall. */
	public void disconnect() {
		shadowOf(gatt).notifyDisconnection(address);
	}

	public byte[] lastFrame() {
		return frames.isEmpty() ? null : frames.get(frames.size() - 1);
	}

	// The outcome of a connection attempt comes later, on the main thread, as on a phone.
	private void accept(final BluetoothGatt g, boolean connects) {
		gatt = g;
		final BluetoothGattCallback app = shadowOf(g).getGattCallback();
		shadowOf(g).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				app.onConnectionStateChange(gatt, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				app.onServicesDiscovered(gatt, status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicRead(gatt, c, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
				if (WRITE.equals(c.getUuid())) {
					frames.add(c.getValue().clone());
				}
				app.onCharacteristicWrite(gatt, c, status);
			}
		});
		if (connects) {
			shadowOf(g).addDiscoverableService(service);
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			if (connects) {
				shadowOf(g).notifyConnection(address);
			} else {
				shadowOf(g).getGattCallback().onConnectionStateChange(g, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
			}
		});
	}
}
