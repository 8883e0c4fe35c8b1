/*
 * Checks the RGB screen, RGBModeActivity, by opening it from the white screen for one b7 lamp and
 * reading the frames b7 receives. In these frames the command byte sits at index 6, the values
 * start at index 8, and the colour is in bytes 9 to 11. Brightness and CCT go out two above the
 * slider position.
 */
package com.sydator.tintlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.gartalor.tintlink.R;
import com.sydator.tintlink.service.LightCommand;

import java.util.Arrays;

import org.junit.Test;

import standin.Lamp;

public class RgbTest extends AppTest {
	final Lamp b7 = new Lamp("Tint B7", "00:11:22:33:44:01", STATUS);

	RGBModeActivity rgb() {
		WhiteModeActivity white = white(b7);
		click(white, R.id.whiteTitleRGBBtn);
		return next(white, RGBModeActivity.class);
	}

	/** The colour a frame carries, as an opaque ARGB int. */
	static int color(byte[] frame) {
		// Masking with 0xff turns the signed bytes back into 0 to 255, so -128 reads as 128.
		return Color.rgb(frame[9] & 0xff, frame[10] & 0xff, frame[11] & 0xff);
	}

	/** A touch, then a wait past the screen's 300 ms throttle, which runs on the wall clock. */
	static void touch(View picker, float x, float y) throws InterruptedException {
		// The down time and event time are both now. One DOWN event is enough for the picker to
		// send a colour.
		long now = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(0);
		Thread.sleep(310);
	}

	@Test
	public void openingResetsMSendsTheRgbResetAndRestoresBrightness() {
		db().updateLightMValue(b7.address, 5);
		RGBModeActivity rgb = rgb();
		assertEquals(0, db().searchLightMValue(b7.address));
		// The reset is the second-to-last frame and the brightness frame is the last. The -128 in
		// each colour byte is 0x80.
		byte[] reset = b7.frames.get(b7.frames.size() - 2);
		assertArrayEquals(new byte[] { 0x0D, 6, 1, -128, -128, -128 }, Arrays.copyOfRange(reset, 6, 12));
		assertEquals(5, ((SeekBar) rgb.findViewById(R.id.rgbBightnessSeekBar)).getProgress());
		// The STATUS brightness of 5 sets the slider to 5 and goes out as 7.
		assertArrayEquals(new byte[] { 0x0C, 1, 5 + 2 }, Arrays.copyOfRange(b7.lastFrame(), 6, 9));
	}

	@Test
	public void touchingTheWheelSendsTheColourUnderTheFingerUnlessOff() throws InterruptedException {
		RGBModeActivity rgb = rgb();
		View picker = rgb.findViewById(R.id.picker);
		float cx = picker.getWidth() / 2f, cy = picker.getHeight() / 2f, r = Math.min(cx, cy);
		// Zero would mean the picker had no size after setup, and every touch would land on its
		// centre.
		assertTrue(r > 0);

		touch(picker, cx + r, cy); // rim, angle 0: red
		assertEquals(Color.RED, color(b7.lastFrame()));
		assertEquals(0x0D, b7.lastFrame()[6]);
		touch(picker, cx, cy + r); // rim, a quarter turn on: between yellow and green
		int second = color(b7.lastFrame());
		assertNotEquals(Color.RED, second);
		assertEquals(0, Color.blue(second));

		click(rgb, R.id.rgbTitleSwitchBtn);
		int n = b7.frames.size();
		// With the light switched off, a touch on the wheel sends nothing.
		touch(picker, cx - r, cy);
		assertEquals(n, b7.frames.size());
	}

	@Test
	public void mPlusAndMinusCycleOneToTenAndAreSaved() {
		RGBModeActivity rgb = rgb();
		// M starts at 0 after the reset, so plus gives 1. Minus from 1 wraps to 10, and plus from
		// 10 wraps to 1. Each value is also stored for the lamp.
		click(rgb, R.id.rgbBtnMPlus);
		assertArrayEquals(new byte[] { 0x0B, 1, 1 }, Arrays.copyOfRange(b7.lastFrame(), 6, 9));
		assertEquals(1, db().searchLightMValue(b7.address));
		click(rgb, R.id.rgbBtnMMinus);
		assertEquals(10, b7.lastFrame()[8]);
		assertEquals(10, db().searchLightMValue(b7.address));
		click(rgb, R.id.rgbBtnMPlus);
		assertEquals(1, b7.lastFrame()[8]);
	}

	@Test
	public void brightnessPowerAndBackToWhiteAsItWas() {
		RGBModeActivity rgb = rgb();
		// Plus from 5 sends 6 + 2 = 8, and minus goes back to 7.
		click(rgb, R.id.rgbBightnessPlus);
		assertEquals(6 + 2, b7.lastFrame()[8]);
		click(rgb, R.id.rgbBightnessMinus);
		assertEquals(5 + 2, b7.lastFrame()[8]);
		click(rgb, R.id.rgbTitleSwitchBtn);
		assertArrayEquals(LightCommand.getOpenCloseCommand(false), b7.lastFrame());
		// While the light is off, the M buttons are disabled.
		assertFalse(rgb.findViewById(R.id.rgbBtnMPlus).isEnabled());
		click(rgb, R.id.rgbTitleSwitchBtn);

		click(rgb, R.id.rgbTitleWhiteBtn);
		assertTrue(rgb.isFinishing());
		int n = b7.frames.size();
		WhiteModeActivity white = next(rgb, WhiteModeActivity.class);
		// The white screen opens with CCT slider 6 and brightness 5. It sends brightness, then
		// CCT, then a white reset.
		assertEquals(6, ((SeekBar) white.findViewById(R.id.whiteCCTSeekBar)).getProgress());
		assertEquals(5, ((SeekBar) white.findViewById(R.id.whiteBightnessSeekBar)).getProgress());
		byte[] cct = b7.frames.get(n + 1); // after the brightness frame
		assertArrayEquals(new byte[] { 0x0E, 1, 3 + 2 }, Arrays.copyOfRange(cct, 6, 9));
		assertEquals(2, b7.lastFrame()[8]); // white reset
	}

	@Test
	public void musicOpensTheMusicScreenForTheSameLights() {
		RGBModeActivity rgb = rgb();
		click(rgb, R.id.rgbBtnMusic);
		Intent music = shadowOf(rgb).getNextStartedActivity();
		assertEquals(MusicContorlActivity.class.getName(), music.getComponent().getClassName());
		assertArrayEquals(new String[] { b7.address }, music.getStringArrayExtra("address"));
	}
}
