/*
 * Stand-in for what Android does on a phone and Robolectric does not do by itself: the BLE
 * feature, Bluetooth on and its permissions granted (BleService is bound for real, by
 * -Drobolectric.bindRealServices=true in the build); started services delivered; the media
 * library, the player's media and the Visualizer's captures. Shared by the tests and the start.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.provider.MediaStore;

import com.sydator.tintlink.service.MusicControlService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
	private static MusicControlService music;
	private static int startId;

	private Host() {
	}

	/**
	 * The phone's side of the BLE jobs. Call before the main looper first runs, so BleService is
	 * created with the feature present.
	 */
	public static void start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		if (music != null) {
			music.onDestroy();
		}
		music = null;
		MediaLibrary.art = null;
		MediaLibrary.open = 0;
		Robolectric.setupContentProvider(MediaLibrary.class, "media");
	}

	/** Puts a track into the media library and lets the player play it. */
	public static void addTrack(Uri volume, String title, String artist, String album, int millis, String path) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.ALBUM, album);
		values.put(MediaStore.Audio.Media.ALBUM_ID, 1);
		values.put(MediaStore.Audio.Media.DURATION, millis);
		values.put(MediaStore.Audio.Media.DATA, path);
		RuntimeEnvironment.getApplication().getContentResolver().insert(volume, values);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	/**
	 * Delivers each MusicControlService start to one service instance, created on the first, and
	 * returns it. Other recorded intents (the BleService binding) are passed over.
	 */
	public static MusicControlService deliverStarts() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (!MusicControlService.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			if (music == null) {
				music = Robolectric.buildService(MusicControlService.class, intent).create().get();
			}
			music.onStartCommand(intent, 0, ++startId);
		}
		return music;
	}

	/** One waveform capture of the music service's Visualizer. */
	public static void capture(final byte[] waveform) {
		Visualizer visualizer = ReflectionHelpers.getField(music, "mVisualizer");
		ShadowVisualizer shadow = shadowOf(visualizer);
		shadow.setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getWaveForm(byte[] bytes) {
				System.arraycopy(waveform, 0, bytes, 0, Math.min(waveform.length, bytes.length));
				return Visualizer.SUCCESS;
			}
		});
		shadow.triggerDataCapture();
	}
}
