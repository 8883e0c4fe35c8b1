/*
 * Runs the home screen, MarlightActivity, against Lamp objects through the helpers of AppTest. It
 * checks the tiles, dialogs, toasts and database rows, and the frames each lamp receives. Tiles
 * are read from the grid's adapter as LightDevice items, and a group tile holds its members in
 * ldList. Menu actions go through longPress, which opens the context menu and picks an item by id.
 * Each step idles the main looper so that posted work lands before the asserts.
 */
package com.sydator.tintlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.gartalor.tintlink.R;
import com.sydator.tintlink.data.DatabaseHelper;
import com.sydator.tintlink.data.LightDevice;
import com.sydator.tintlink.service.LightCommand;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Lamp;

public class HomeTest extends AppTest {
	final Lamp b7 = new Lamp("Tint B7", "00:11:22:33:44:01", STATUS);
	final Lamp b710 = new Lamp("B710", "00:11:22:33:44:02", STATUS);

	static String text(int id) {
		return app().getString(id);
	}

	static LightDevice tile(Activity home, int position) {
		return (LightDevice) grid(home).getAdapter().getItem(position);
	}

	/**
	 * Calls the grid's long-click listener directly, as a long press would, then selects the menu
	 * item with the given id. The idle lets that item's posted work finish.
	 */
	static void longPress(Activity home, int position, int menuItem) {
		grid(home).getOnItemLongClickListener().onItemLongClick(grid(home), null, position, position);
		home.onContextItemSelected(new RoboMenuItem(menuItem));
		idle(0);
	}

	/**
	 * Reads back the drawable resource the tile's image was created from, so a test can tell the
	 * light and light_hl images apart.
	 */
	static int tileImage(Activity home, int position) {
		ImageView img = (ImageView) grid(home).getAdapter().getView(position, null, grid(home)).findViewById(R.id.homeGridViewItemImg);
		return shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startFindsKnownLightsAndPutsSavedMembersInTheirGroup() {
		// b710 is saved in a Kitchen group before the screen starts, so the scan must put it under
		// that group's tile rather than show it alone.
		DatabaseHelper.GroupData kitchen = db().addGroup("Kitchen");
		LightDevice saved = new LightDevice();
		saved.btDevice = b710.device;
		saved.ld = db().addLight(saved);
		saved.ld.groupid = kitchen.id;
		db().updateLightGroupId(saved);
		Lamp phone = new Lamp("Phone", "00:11:22:33:44:03", STATUS);

		MarlightActivity home = home(b7, b710, phone);

		// The saved group's tile comes before the ungrouped light. The Phone lamp advertises but
		// gets neither a tile nor a database row.
		assertEquals(Arrays.asList("Kitchen", "Tint B7"), tiles(home));
		assertEquals(b710.address, tile(home, 0).ldList.get(0).btDevice.getAddress());
		assertNotNull(db().searchLight(b7.address));
		assertNull(db().searchLight(phone.address));
		Dialog scanning = ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.scaning), shadowOf((AlertDialog) scanning).getMessage());
		assertFalse(scanning.isShowing());
	}

	@Test
	public void startWithoutBleOrWithBluetoothLeftOffCloses() {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// finished in onCreate, so Android goes no further than create
		MarlightActivity noBle = Robolectric.buildActivity(MarlightActivity.class).create().get();
		assertEquals(text(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(noBle.isFinishing());

		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// Here BLE is present but the adapter is off, so setup leads to an enable request.
		// Cancelling that request gives the not-open toast and finishes the screen.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MarlightActivity off = Robolectric.buildActivity(MarlightActivity.class).setup().get();
		Intent ask = shadowOf(off).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(off).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals(text(R.string.error_bluetooth_not_open), ShadowToast.getTextOfLatestToast());
		assertTrue(off.isFinishing());
	}

	@Test
	public void allOnOffWritesEachLightInTurnAndCountsAFailedOneAsDone() {
		// A lamp built with a null status gets no frames here. The waiting dialog still closes, so
		// a failed connection counts as a finished write.
		Lamp dead = new Lamp("B720", "00:11:22:33:44:09", null);
		MarlightActivity home = home(b7, b710, dead);

		click(home, R.id.homeBtnOnOff);
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.waiting), shadowOf((AlertDialog) waiting).getMessage());
		idle(3000);

		assertArrayEquals(LightCommand.getOpenCloseCommand(false), b7.lastFrame());
		assertArrayEquals(LightCommand.getOpenCloseCommand(false), b710.lastFrame());
		assertTrue(dead.frames.isEmpty());
		assertFalse(waiting.isShowing());

		// The second press sends the opposite command. One second is enough once the live lamps
		// have connected.
		click(home, R.id.homeBtnOnOff);
		idle(1000);
		assertArrayEquals(LightCommand.getOpenCloseCommand(true), b7.lastFrame());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aboutShowsTheVersionName() {
		MarlightActivity home = home();
		click(home, R.id.homeBtnAbout);
		assertEquals("1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void autoLinkDropsUnconnectedLightsAndScansAgain() {
		Lamp dead = new Lamp("B720", "00:11:22:33:44:09", null);
		MarlightActivity home = home(b7, dead);
		// The first on/off round leaves B720 unconnected, which gives auto link a failed lamp to
		// drop.
		click(home, R.id.homeBtnOnOff);
		idle(3000);

		click(home, R.id.homeBtnAutoLink);
		assertEquals(Collections.singletonList("Tint B7"), tiles(home));
		assertTrue(app().connnectFailed.isEmpty());
		dead.advertise();
		idle(3000);
		assertEquals(Arrays.asList("Tint B7", "B720"), tiles(home));
	}

	@Test
	public void addGroupAddsARowAndATileOnceForAName() {
		MarlightActivity home = home();
		click(home, R.id.homeBtnAddGroup);
		answer("Hall");
		assertEquals(Collections.singletonList("Hall"), tiles(home));
		assertEquals("Hall", db().getAllGroupData().get(0).groupname);

		// A second group with the same name is refused with a toast and adds no tile.
		click(home, R.id.homeBtnAddGroup);
		answer("Hall");
		assertEquals(text(R.string.add_group_error), ShadowToast.getTextOfLatestToast());
		assertEquals(1, tiles(home).size());
	}

	@Test
	public void lightMenuRenamesAndMovesALightIntoAGroup() {
		db().addGroup("Hall");
		MarlightActivity home = home(b7);

		// Position 1 is b7 because the saved Hall group takes position 0. The new name shows on
		// the tile and in the light's row.
		longPress(home, 1, 201);
		answer("Desk");
		assertEquals(Arrays.asList("Hall", "Desk"), tiles(home));
		assertEquals("Desk", db().searchLight(b7.address).name);

		longPress(home, 1, 202);
		// Picking the first group in the list moves b7 into Hall. The light's own tile goes, and
		// its row takes Hall's id.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Collections.singletonList("Hall"), tiles(home));
		assertEquals(1, tile(home, 0).ldList.size());
		assertEquals(tile(home, 0).gd.id, db().searchLight(b7.address).groupid);
	}

	@Test
	public void groupMenuRenamesRemovesCheckedLightsAndDeletesTheGroup() {
		MarlightActivity home = home(b7, b710);
		click(home, R.id.homeBtnAddGroup);
		answer("Hall");
		// A group added later is appended after the lights, so position 0 is a light each time:
		// first b7, then b710, and both end in Hall.
		for (int i = 0; i < 2; i++) {
			longPress(home, 0, 202);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		}
		assertEquals(Collections.singletonList("Hall"), tiles(home));

		longPress(home, 0, 301);
		answer("Den");
		assertEquals(Collections.singletonList("Den"), tiles(home));
		assertEquals("Den", db().getAllGroupData().get(0).groupname);

		longPress(home, 0, 302);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the first member and confirming takes b7 out of the group. It comes back as a
		// tile after the group, and its groupid returns to -1.
		list.getListView().performItemClick(null, 0, 0);
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Arrays.asList("Den", "Tint B7"), tiles(home));
		assertEquals(-1, db().searchLight(b7.address).groupid);

		// Deleting the group frees b710 as well and removes the group row, which leaves both
		// lights as tiles.
		longPress(home, 0, 303);
		assertEquals(Arrays.asList("Tint B7", "B710"), tiles(home));
		assertEquals(-1, db().searchLight(b710.address).groupid);
		assertTrue(db().getAllGroupData().isEmpty());
		assertEquals(text(R.string.delete_group), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOpensTheWhiteScreenForALightOrAGroup() {
		MarlightActivity home = home(b7, b710);
		// The tiles are b7 then b710, so position 1 opens the white screen for b710 alone, with
		// the from extra set to 1.
		grid(home).performItemClick(null, 1, 1);
		Intent light = shadowOf(home).getNextStartedActivity();
		assertEquals(WhiteModeActivity.class.getName(), light.getComponent().getClassName());
		assertArrayEquals(new String[] { b710.address }, light.getStringArrayExtra("address"));
		assertEquals(1, light.getIntExtra("from", 0));

		click(home, R.id.homeBtnAddGroup);
		answer("Hall");
		// Hall is empty at position 2, so a tap only shows a toast and starts nothing.
		grid(home).performItemClick(null, 2, 2);
		assertEquals(text(R.string.group_has_np_device), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());

		longPress(home, 0, 202);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		longPress(home, 0, 202);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// With both lights moved in, the group tile passes every member's address, in the order
		// the members joined.
		grid(home).performItemClick(null, 0, 0);
		assertArrayEquals(new String[] { b7.address, b710.address },
				shadowOf(home).getNextStartedActivity().getStringArrayExtra("address"));
	}

	@Test
	public void connectionEventsLightGreyAndToastTheTiles() {
		Lamp dead = new Lamp("B720", "00:11:22:33:44:09", null);
		Lamp dead2 = new Lamp("B730", "00:11:22:33:44:0A", null);
		MarlightActivity home = home(b7, dead, dead2);
		assertEquals(R.drawable.light, tileImage(home, 0));

		click(home, R.id.homeBtnOnOff);
		idle(3000);
		assertEquals(R.drawable.light_hl, tileImage(home, 0));
		assertNotNull(app().gattChMap.get(b7.address));
		assertNotNull(app().gattChReadMap.get(b7.address));
		// Each dead lamp gets one connect-failed toast ending with its address, which makes two.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast(text(R.string.connect_failed) + dead2.address));

		click(home, R.id.homeBtnOnOff);
		idle(3000);
		assertEquals(2, ShadowToast.shownToastCount());

		// Once b7 drops its connection, its tile turns plain again and its gattChMap entry is
		// removed.
		b7.disconnect();
		idle(0);
		assertEquals(R.drawable.light, tileImage(home, 0));
		assertNull(app().gattChMap.get(b7.address));
	}
}
