package com.sydator.tintlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.gartalor.tintlink.R;
import com.sydator.tintlink.service.LightCommand;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Lamp;

public class WhiteTest extends AppTest {
	/**
	 * The lamp most tests use; its STATUS bytes make it connect.
	 */
	final Lamp b7 = new Lamp("Tint B7", "00:11:22:33:44:01", STATUS);

	static SeekBar bar(WhiteModeActivity white, int id) {
		return (SeekBar) white.findViewById(id);
	}

	/** Opens a time dialog, fills its fields in order and presses OK. */
	static void times(WhiteModeActivity white, int button, String... values) {
		click(white, button);
		View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The timer dialog takes on-hour, on-minute, off-hour and off-minute, and the wake-up
		// dialog takes hour and minute, so values must be given in that order and must have at
		// least as many entries as ids.
		int[] ids = button == R.id.whiteBtnTimer
				? new int[] { R.id.whiteDiagTurnOnET1, R.id.whiteDiagTurnOnET2, R.id.whiteDiagTurnOffET1, R.id.whiteDiagTurnOffET2 }
				: new int[] { R.id.whiteDiagWET1, R.id.whiteDiagWET2 };
		for (int i = 0; i < ids.length; i++) {
			((EditText) view.findViewById(ids[i])).setText(values[i]);
		}
		// OK either sends the frames or shows the range toast, as the range tests check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	static String field(int id) {
		// Reads the newest alert dialog, so a test must reopen the dialog first to see the values
		// it now shows.
		return ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(id)).getText().toString();
	}

	@Test
	public void openingConnectsReadsTheStatusAndSetsTheControls() {
		MarlightActivity home = home(b7);
		grid(home).performItemClick(null, 0, 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		// Building from the intent the home tile started gives the screen the same extras the app
		// passes.
		WhiteModeActivity white = Robolectric.buildActivity(WhiteModeActivity.class, open).setup().get();
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		// The lamp posts its connection result to the main looper, so the waiting dialog stays up
		// until the looper runs.
		idle(2000);

		assertFalse(waiting.isShowing());
		assertEquals(6, bar(white, R.id.whiteCCTSeekBar).getProgress());
		assertEquals(5, bar(white, R.id.whiteBightnessSeekBar).getProgress());
		assertEquals(R.drawable.btn_power_on,
				shadowOf(((ImageButton) white.findViewById(R.id.whiteTitleSwitchBtn)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void lightTypesHideRgbOrDisableCct() {
		// Only the names differ, so the name alone decides whether RGB is offered and CCT is
		// enabled.
		WhiteModeActivity cw = white(new Lamp("Tint B7S", "00:11:22:33:44:05", STATUS));
		assertEquals(View.INVISIBLE, cw.findViewById(R.id.whiteTitleRGBBtn).getVisibility());
		assertTrue(bar(cw, R.id.whiteCCTSeekBar).isEnabled());

		WhiteModeActivity rgbc = white(new Lamp("Tint B7C", "00:11:22:33:44:06", STATUS));
		assertEquals(View.VISIBLE, rgbc.findViewById(R.id.whiteTitleRGBBtn).getVisibility());
		assertFalse(bar(rgbc, R.id.whiteCCTSeekBar).isEnabled());
	}

	@Test
	public void aStatusOfZerosIsIgnored() {
		// Five zero bytes leave both bars at 0, so such a status is not applied.
		WhiteModeActivity white = white(new Lamp("Tint B7", "00:11:22:33:44:07", new byte[] { 0, 0, 0, 0, 0, 9 }));
		assertEquals(0, bar(white, R.id.whiteBightnessSeekBar).getProgress());
		assertEquals(0, bar(white, R.id.whiteCCTSeekBar).getProgress());
	}

	@Test
	public void powerSwitchSendsCloseThenOpenWithTheWhiteResetOnce() {
		WhiteModeActivity white = white(b7);
		click(white, R.id.whiteTitleSwitchBtn);
		assertArrayEquals(LightCommand.getOpenCloseCommand(false), b7.lastFrame());
		// While off, the brightness bar is disabled.
		assertFalse(bar(white, R.id.whiteBightnessSeekBar).isEnabled());

		click(white, R.id.whiteTitleSwitchBtn);
		int n = b7.frames.size();
		// Switching on writes two frames, open and then the white reset, so the open frame sits
		// second from the end.
		assertArrayEquals(LightCommand.getOpenCloseCommand(true), b7.frames.get(n - 2));
		assertEquals(2, b7.frames.get(n - 1)[8]); // white reset
		click(white, R.id.whiteTitleSwitchBtn);
		click(white, R.id.whiteTitleSwitchBtn);
		// A second off and on cycle ends on the open frame, so the reset goes out only on the
		// first switch-on.
		assertArrayEquals(LightCommand.getOpenCloseCommand(true), b7.lastFrame());
	}

	@Test
	public void cctBarPlusAndMinusSendTheMirroredValue() {
		WhiteModeActivity white = white(b7);
		click(white, R.id.whiteCCTPlus);
		// The CCT bar opens at 6, and plus moves it to 7; the frame carries 9 - 7 = 2, written as
		// 2 + 2.
		assertArrayEquals(new byte[] { 0x0E, 1, 2 + 2 }, Arrays.copyOfRange(b7.lastFrame(), 6, 9));
		click(white, R.id.whiteCCTMinus);
		click(white, R.id.whiteCCTMinus);
		// Two minus presses give 5, and 9 - 5 = 4.
		assertEquals(4 + 2, b7.lastFrame()[8]);
		// Setting the progress in code also sends a frame: 9 mirrors to 0.
		bar(white, R.id.whiteCCTSeekBar).setProgress(9);
		assertEquals(0 + 2, b7.lastFrame()[8]);
	}

	@Test
	public void brightnessBarPlusAndMinusSendTheValue() {
		WhiteModeActivity white = white(b7);
		click(white, R.id.whiteBightnessPlus);
		// Brightness is not mirrored: 5 + 1 = 6 is sent as 6 + 2.
		assertArrayEquals(new byte[] { 0x0C, 1, 6 + 2 }, Arrays.copyOfRange(b7.lastFrame(), 6, 9));
		click(white, R.id.whiteBightnessMinus);
		click(white, R.id.whiteBightnessMinus);
		assertEquals(4 + 2, b7.lastFrame()[8]);
		bar(white, R.id.whiteBightnessSeekBar).setProgress(9);
		assertEquals(9 + 2, b7.lastFrame()[8]);
	}

	@Test
	public void timerSendsOnThenOffAndOpensWithTheTimesLastSent() {
		WhiteModeActivity white = white(b7);
		times(white, R.id.whiteBtnTimer, "7", "30", "23", "5");
		int n = b7.frames.size();
		// The on frame comes before the off frame, and each stores the minute before the hour at
		// bytes 15 and 16.
		byte[] on = b7.frames.get(n - 2), off = b7.frames.get(n - 1);
		assertArrayEquals(new byte[] { 1, 2, 1 }, Arrays.copyOfRange(on, 8, 11));
		assertArrayEquals(new byte[] { 30, 7 }, Arrays.copyOfRange(on, 15, 17));
		assertArrayEquals(new byte[] { 1, 2, 2 }, Arrays.copyOfRange(off, 8, 11));
		assertArrayEquals(new byte[] { 5, 23 }, Arrays.copyOfRange(off, 15, 17));
		// Byte 13 of the off frame carries the current hour of day.
		assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), off[13]);

		// Reopening the dialog shows the times last sent.
		click(white, R.id.whiteBtnTimer);
		assertEquals("7", field(R.id.whiteDiagTurnOnET1));
		assertEquals("5", field(R.id.whiteDiagTurnOffET2));
	}

	@Test
	public void timerRefusesAnHourOrMinuteOutOfRangeOrEmpty() {
		WhiteModeActivity white = white(b7);
		int n = b7.frames.size();
		String hint = white.getString(R.string.white_dag_btn_positive_hint);
		// Each row breaks one rule: hour 24, minute 60, a negative hour, and an empty minute.
		String[][] bad = { { "24", "0", "1", "0" }, { "1", "60", "1", "0" }, { "1", "0", "-1", "0" }, { "1", "0", "1", "" } };
		for (String[] values : bad) {
			// The reset makes each pass check only its own toast.
			ShadowToast.reset();
			times(white, R.id.whiteBtnTimer, values);
			assertEquals(hint, ShadowToast.getTextOfLatestToast());
		}
		// No rejected row sent a frame.
		assertEquals(n, b7.frames.size());
	}

	@Test
	public void wakeUpSendsItsFrameAndRefusesABadTime() {
		WhiteModeActivity white = white(b7);
		times(white, R.id.whiteBtnWakeUp, "6", "45");
		assertArrayEquals(new byte[] { 2, 1, 1 }, Arrays.copyOfRange(b7.lastFrame(), 8, 11));
		assertArrayEquals(new byte[] { 45, 6 }, Arrays.copyOfRange(b7.lastFrame(), 15, 17));
		click(white, R.id.whiteBtnWakeUp);
		assertEquals("45", field(R.id.whiteDiagWET2));

		int n = b7.frames.size();
		// This closes the dialog reopened above before another is opened.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The leading space in " 6" is refused, so the input is not trimmed.
		times(white, R.id.whiteBtnWakeUp, " 6", "45");
		assertEquals(white.getString(R.string.white_dag_btn_positive_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(n, b7.frames.size());
	}

	@Test
	public void nightSendsTheNightFrame() {
		WhiteModeActivity white = white(b7);
		click(white, R.id.whiteBtnNight);
		assertArrayEquals(new byte[] { 0x10, 2, 3 }, Arrays.copyOfRange(b7.lastFrame(), 6, 9));
		// The night command is the one 13-byte frame checked here.
		assertEquals(13, b7.lastFrame().length);
	}

	@Test
	public void rgbOpensTheRgbScreenAndHomeGoesBack() {
		WhiteModeActivity white = white(b7);
		// The lamp is switched off first, so the "light" extra carries false.
		click(white, R.id.whiteTitleSwitchBtn);
		click(white, R.id.whiteTitleRGBBtn);
		Intent rgb = shadowOf(white).getNextStartedActivity();
		assertEquals(RGBModeActivity.class.getName(), rgb.getComponent().getClassName());
		// The address travels as a one-element array.
		assertArrayEquals(new String[] { b7.address }, rgb.getStringArrayExtra("address"));
		assertFalse(rgb.getBooleanExtra("light", true));
		assertTrue(white.isFinishing());

		WhiteModeActivity again = white(new Lamp("B710", "00:11:22:33:44:02", STATUS));
		click(again, R.id.whiteTitleHomeBtn);
		assertTrue(again.isFinishing());
	}
}
