/*
 * Drives the music screen, MusicContorlActivity, and MusicControlService with tracks added through
 * Host.addTrack, one b7 lamp and the phone's call state. Each helper taps, runs Host.deliverStarts
 * and idles the looper, so the service's static isPlaying and mMusicInfo can be read at once. The
 * screen is reached by the same path a user takes: from the white screen, through the RGB screen.
 */
package com.sydator.tintlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartalor.tintlink.R;
import com.sydator.tintlink.service.MusicControlService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.Lamp;
import standin.MediaLibrary;

public class MusicTest extends AppTest {
	final Lamp b7 = new Lamp("Tint B7", "00:11:22:33:44:01", STATUS);

	/**
	 * Three tracks are external and one internal. The 5-second Beep is left out, so the playable
	 * order is Song A, Song B, then Chime.
	 */
	static void library() {
		Host.addTrack(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Song A", "Ann", "One", 200000, "/music/a.mp3");
		Host.addTrack(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Beep", "Bot", "Tones", 5000, "/music/beep.mp3");
		Host.addTrack(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Song B", "Ben", "Two", 95000, "/music/b.mp3");
		Host.addTrack(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Chime", "Sys", "Ring", 40000, "/system/chime.ogg");
	}

	/** The music screen, opened from the RGB screen's Music button, with its service started. */
	MusicContorlActivity music() {
		WhiteModeActivity white = white(b7);
		click(white, R.id.whiteTitleRGBBtn);
		RGBModeActivity rgb = next(white, RGBModeActivity.class);
		click(rgb, R.id.rgbBtnMusic);
		MusicContorlActivity music = next(rgb, MusicContorlActivity.class);
		Host.deliverStarts();
		idle(0);
		return music;
	}

	/** A tap, the service's part of it, then a wait past the screen's 500 ms guard (wall clock). */
	static void press(MusicContorlActivity music, int id) throws InterruptedException {
		click(music, id);
		Host.deliverStarts();
		idle(0);
		// Neither Host.deliverStarts nor idle moves the wall clock, so only a real sleep gets the
		// next tap past the guard.
		Thread.sleep(510);
	}

	static String text(MusicContorlActivity music, int id) {
		return ((TextView) music.findViewById(id)).getText().toString();
	}

	@Test
	public void musicScreenShowsPlaysSkipsAndSeeksTheLongTracks() throws InterruptedException {
		library();
		MusicContorlActivity music = music();
		assertEquals("Song A", text(music, R.id.idTvMusicName));
		// 200000 ms is 200 seconds, shown as 03:20.
		assertEquals("03:20", text(music, R.id.idTvPlayTotalSeconds));

		press(music, R.id.idIVPlayPause);
		assertTrue(MusicControlService.isPlaying);
		press(music, R.id.idIVPlayPause);
		assertFalse(MusicControlService.isPlaying);

		// Next goes A, B, Chime and wraps to A. Previous from A wraps back to Chime.
		press(music, R.id.idIVPlaynext);
		assertEquals("Song B", text(music, R.id.idTvMusicName));
		press(music, R.id.idIVPlaynext);
		assertEquals("Chime", text(music, R.id.idTvMusicName));
		press(music, R.id.idIVPlaynext);
		assertEquals("Song A", text(music, R.id.idTvMusicName));
		press(music, R.id.idIVPlayBack);
		assertEquals("Chime", text(music, R.id.idTvMusicName));

		SeekBar bar = (SeekBar) music.findViewById(R.id.idTvPlaySeekBar);
		// Progress counts seconds, so 20 shows as 00:20. The seek also leaves the track playing.
		bar.setProgress(20);
		music.onStopTrackingTouch(bar);
		Host.deliverStarts();
		idle(0);
		assertEquals("00:20", text(music, R.id.idTvPlayNowSeconds));
		assertTrue(MusicControlService.isPlaying);

		// the system restarts the sticky service with no intent
		Host.deliverStarts().onStartCommand(null, Service.START_FLAG_RETRY, 99);
		// A null intent on restart keeps the current track.
		assertEquals("Chime", MusicControlService.mMusicInfo.name);
	}

	@Test
	public void oneTrackShowsAndPlays() throws InterruptedException {
		Host.addTrack(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Solo", "Sam", "Only", 61000, "/music/solo.mp3");
		MusicContorlActivity music = music();
		assertEquals("Solo", text(music, R.id.idTvMusicName));
		// 61000 ms is 61 seconds, shown as 01:01.
		assertEquals("01:01", text(music, R.id.idTvPlayTotalSeconds));
		press(music, R.id.idIVPlayPause);
		assertTrue(MusicControlService.isPlaying);
	}

	@Test
	public void albumArtIsShownAndItsFilesClosed() throws IOException {
		MediaLibrary.art = noise();
		Host.addTrack(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Solo", "Sam", "Only", 61000, "/music/solo.mp3");
		music();
		assertNotNull(MusicControlService.mMusicInfo.roundbm);
		idle(0);
		// The art is loaded into roundbm, and MediaLibrary.open is back at 0 once the looper has
		// idled.
		assertEquals(0, MediaLibrary.open);
	}

	/** A picture of noise, over 100 KB as a JPEG even at quality 0. */
	static File noise() throws IOException {
		// The pixels are 2000 by 2000 and random from a fixed seed, so the file is the same on
		// every run. OR-ing in 0xff000000 makes each pixel opaque.
		int[] pixels = new int[2000 * 2000];
		Random random = new Random(7);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xff000000 | random.nextInt();
		}
		File file = File.createTempFile("art", ".jpg");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(pixels, 2000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return file;
	}

	@Test
	public void anEmptyLibraryClosesTheScreen() throws InterruptedException {
		MusicContorlActivity music = music();
		// With no tracks, the screen finishes itself and shows the no_music toast during its
		// start.
		assertTrue(music.isFinishing());
		assertEquals(music.getString(R.string.no_music), ShadowToast.getTextOfLatestToast());

		// next and previous, tapped before the screen is gone, find no track to play
		press(music, R.id.idIVPlaynext);
		press(music, R.id.idIVPlayBack);
		assertFalse(MusicControlService.isPlaying);
	}

	@Test
	public void theWaveformOfAPlayingTrackColoursTheLightsAtMostEvery300ms() throws InterruptedException {
		library();
		MusicContorlActivity music = music();
		press(music, R.id.idIVPlayPause);
		// captureCount is zeroed before each capture, so both captures start from the same count.
		MusicControlService.captureCount = 0;
		byte[] wave = new byte[64];
		Arrays.fill(wave, (byte) -2);
		Host.capture(wave);
		// sum of |sample| = 128, times 3 = 0x000180
		assertArrayEquals(new byte[] { 0x0D, 6, 1, 0, 1, (byte) 0x80 }, Arrays.copyOfRange(b7.lastFrame(), 6, 12));

		// The second capture comes well under 300 ms after the first, so b7 gets no new frame.
		int n = b7.frames.size();
		MusicControlService.captureCount = 0;
		Host.capture(wave);
		assertEquals(n, b7.frames.size());
	}

	@Test
	public void trackListShowsTheTracksAndATapPlaysOne() {
		library();
		MusicContorlActivity music = music();
		click(music, R.id.idIVGoMusicList);
		MusicListActivity list = next(music, MusicListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.idLVMusicList);
		// The list has three rows, because Beep is left out here too.
		assertEquals(3, rows.getAdapter().getCount());
		TextView detail = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.idMusicItemDetailInfo);
		// The detail line joins artist and album with two spaces.
		assertEquals("Ben  Two", detail.getText().toString());

		rows.performItemClick(null, 1, 1);
		Host.deliverStarts();
		idle(0);
		assertEquals("Song B", MusicControlService.mMusicInfo.name);
		assertTrue(MusicControlService.isPlaying);

		rows.performItemClick(null, 2, 2);
		assertNull(shadowOf(list.getApplication()).getNextStartedService());
	}

	@Test
	public void aRingingCallPausesAndIdlePlaysAgain() throws InterruptedException {
		library();
		MusicContorlActivity music = music();
		press(music, R.id.idIVPlayPause);
		TelephonyManager phone = (TelephonyManager) music.getSystemService(Context.TELEPHONY_SERVICE);

		// A ringing call pauses the playing music, and the return to idle resumes it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Host.deliverStarts();
		assertFalse(MusicControlService.isPlaying);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Host.deliverStarts();
		assertTrue(MusicControlService.isPlaying);

		// paused by the user, the music stays paused through an outgoing call
		press(music, R.id.idIVPlayPause);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Host.deliverStarts();
		assertFalse(MusicControlService.isPlaying);

		// once the screen is closed, the end of a call that paused the music no longer plays it
		press(music, R.id.idIVPlayPause);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// last is the music screen's controller from next, so this ends the screen while the call
		// is still ringing.
		last.pause().stop().destroy();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Host.deliverStarts();
		assertFalse(MusicControlService.isPlaying);
	}
}
