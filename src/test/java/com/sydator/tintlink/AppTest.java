package com.sydator.tintlink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.gartalor.tintlink.R;
import com.sydator.tintlink.data.DatabaseHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.Lamp;

/**
 * Shared steps of the job tests: the host's part, the home screen, and the screens the app opens
 * from it. MarlightActivity is never destroyed (its onDestroy ends the process).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	public static final byte[] STATUS = { 1, 0x75, 0, 0, 0 }; // on, brightness 5, CCT 3

	@Before
	public void host() {
		// Statics outlive a test. Closing the last test's database and clearing the singleton
		// makes getInstance build a helper for this test's application.
		if (DatabaseHelper.sqliteDatabase != null) {
			DatabaseHelper.sqliteDatabase.close();
		}
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "dbHelper", null);
		// These static flags would otherwise carry over from the previous test.
		MarlightActivity.isStop = false;
		MyApplication.now = 0;
		Host.start();
	}

	static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	static DatabaseHelper db() {
		return DatabaseHelper.getInstance(app());
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts the home screen and lets its scan, which the lamps answer, run out. */
	static MarlightActivity home(Lamp... lamps) {
		MarlightActivity home = Robolectric.buildActivity(MarlightActivity.class).setup().get();
		// Lets the screen start its scan before any lamp advertises. The second wait lets the scan
		// run out.
		idle(500);
		for (Lamp lamp : lamps) {
			lamp.advertise();
		}
		idle(3000);
		return home;
	}

	static GridView grid(Activity home) {
		return (GridView) home.findViewById(R.id.homeGridView);
	}

	static List<String> tiles(Activity home) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = grid(home).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((TextView) adapter.getView(i, null, grid(home)).findViewById(R.id.homeGridViewItemText)).getText().toString());
		}
		return names;
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs what the click posted to the main looper.
		idle(0);
	}

	/** Types into the latest dialog's own text field and presses OK. */
	static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	/** The controller of the activity that next started last. */
	static ActivityController<?> last;

	/** Starts the activity that the screen started last, with the intent that screen built. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Robolectric consumes this intent, so the next call returns the following start or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		last = controller;
		// Gives the new screen time for its sync with the lamps.
		idle(2000);
		return controller.get();
	}

	/** Home with the lamp as its only tile, then a tap on it: the white screen, synced. */
	static WhiteModeActivity white(Lamp lamp) {
		MarlightActivity home = home(lamp);
		// Position 0 is the lamp, the only tile.
		grid(home).performItemClick(null, 0, 0);
		return next(home, WhiteModeActivity.class);
	}
}
