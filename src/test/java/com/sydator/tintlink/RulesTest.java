/*
 * Calls LightCommand, DatabaseHelper, AllLightsAdapter and MusicContorlActivity directly, with no
 * screen started. The only shared state is the database that AppTest resets and the application's
 * gattChMap, whose keys the adapter reads as connected lamps.
 */
package com.sydator.tintlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.sydator.tintlink.data.AllLightsAdapter;
import com.sydator.tintlink.data.DatabaseHelper;
import com.sydator.tintlink.data.LightDevice;
import com.sydator.tintlink.service.LightCommand;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;

/** The rules the jobs rest on: frames, the light table, the grid's connect state, times. */
public class RulesTest extends AppTest {

	static LightDevice light(String address) {
		LightDevice ldv = new LightDevice();
		ldv.btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		return ldv;
	}

	@Test
	public void everyFrameCarriesItsChecksum() {
		Calendar now = Calendar.getInstance();
		byte[][] frames = { LightCommand.getOpenCloseCommand(true), LightCommand.getOpenCloseCommand(false),
				LightCommand.getCCTCommand(4), LightCommand.getBrightnessCommand(9), LightCommand.getNightCommand(),
				LightCommand.getTimerOnCommand(now, 7, 30), LightCommand.getTimerOffCommand(now, 8, 0),
				LightCommand.getWakeupCommand(now, 6, 15), LightCommand.getRGBColor(0xFF123456),
				LightCommand.getWhiteReset(), LightCommand.getRGBReset(), LightCommand.getRGBAddAndDec(3) };
		for (byte[] f : frames) {
			// The checksum starts at 85 and adds every byte between the 0xAA header and the
			// checksum itself, keeping only the low eight bits. The byte after the checksum, the
			// last one, is 0x0D.
			int sum = 85;
			for (int i = 1; i < f.length - 2; i++) {
				sum += f[i];
			}
			assertEquals((byte) sum, f[f.length - 2]);
			assertEquals((byte) 0xAA, f[0]);
			assertEquals(0x0D, f[f.length - 1]);
		}
	}

	@Test
	public void framesTakeOnlyTheirRangeAndDropAlpha() {
		// CCT is capped: 4 goes out as 4 + 2 = 6, and so does 10.
		assertEquals(6, LightCommand.getCCTCommand(4)[8]);
		assertEquals(6, LightCommand.getCCTCommand(10)[8]);
		// Brightness 0 and anything below it go out as 2, the value for 0.
		assertEquals(2, LightCommand.getBrightnessCommand(0)[8]);
		assertEquals(2, LightCommand.getBrightnessCommand(-1)[8]);
		// The alpha 0x80 is dropped. Byte 8 is 1, and the colour follows as red, green, blue.
		assertArrayEquals(new byte[] { 1, 0x12, 0x34, 0x56 }, Arrays.copyOfRange(LightCommand.getRGBColor(0x80123456), 8, 12));
		assertEquals(0, LightCommand.getRGBAddAndDec(256)[8]);
	}

	@Test
	public void lightTableRefusesADuplicateGroupAndAnswersForMissingLights() {
		assertEquals("Hall", db().addGroup("Hall").groupname);
		assertNull(db().addGroup("Hall"));
		assertEquals(1, db().getAllGroupData().size());

		// A missing light gives null, and its M value gives -1.
		assertNull(db().searchLight("00:00:00:00:00:01"));
		assertEquals(-1, db().searchLightMValue("00:00:00:00:00:01"));

		LightDevice ldv = light("00:00:00:00:00:02");
		// A light advertising SimpleBLEPeripheral is stored as ledergb. A new light has groupid
		// -1, the same value a light gets when it leaves a group.
		shadowOf(ldv.btDevice).setName("SimpleBLEPeripheral");
		DatabaseHelper.LightData ld = db().addLight(ldv);
		assertEquals("ledergb", ld.name);
		assertEquals(-1, ld.groupid);
		db().updateLightMValue(ldv.btDevice.getAddress(), 7);
		assertEquals(7, db().searchLightMValue(ldv.btDevice.getAddress()));
	}

	@Test
	public void aGroupIsConnectedWhileAnyMemberIs() {
		AllLightsAdapter adapter = new AllLightsAdapter(app(), app());
		LightDevice group = new LightDevice();
		group.isGroup = true;
		LightDevice a = light("00:00:00:00:00:0A"), b = light("00:00:00:00:00:0B");
		group.ldList.add(a);
		group.ldList.add(b);
		adapter.addDevice(group);

		// A group counts as connected while any member is. After a goes off, b is still on, so the
		// group stays connected.
		adapter.deviceConnectStateChange(true, a.btDevice.getAddress());
		assertTrue(group.isConnect);
		adapter.deviceConnectStateChange(true, b.btDevice.getAddress());
		adapter.deviceConnectStateChange(false, a.btDevice.getAddress());
		assertTrue(group.isConnect);
		assertFalse(a.isConnect);

		// An empty list of connected addresses marks every light and the group unconnected.
		adapter.deviceAllConnectStateChange(Collections.<String>emptyList());
		assertFalse(group.isConnect);
		assertFalse(b.isConnect);
	}

	@Test
	public void clearingDropsUnconnectedLightsAndMembersButKeepsGroups() {
		AllLightsAdapter adapter = new AllLightsAdapter(app(), app());
		LightDevice group = new LightDevice();
		group.isGroup = true;
		LightDevice member = light("00:00:00:00:00:0A"), kept = light("00:00:00:00:00:0B"), alone = light("00:00:00:00:00:0C");
		group.ldList.add(member);
		group.ldList.add(kept);
		adapter.addDevice(group);
		adapter.addDevice(alone);
		// Only the key matters here: an entry in gattChMap, even with a null value, marks kept as
		// connected.
		app().gattChMap.put(kept.btDevice.getAddress(), null);

		// member and alone have no entry, so both go. The group tile stays, with kept as its only
		// member.
		adapter.clearAllNoConnectDevice();
		assertEquals(Collections.singletonList(group), adapter.data);
		assertEquals(Collections.singletonList(kept), group.ldList);

		adapter.addDevice(alone);
		// clearAllDevice drops every light and every group member whatever their state, but the
		// group tile stays.
		adapter.clearAllDevice();
		assertEquals(Collections.singletonList(group), adapter.data);
		assertTrue(group.ldList.isEmpty());
	}

	@Test
	public void secondsShowAsMinutesAndSeconds() {
		MusicContorlActivity music = new MusicContorlActivity();
		assertEquals("01:15", music.formatSeconds(75));
		assertEquals("10:05", music.formatSeconds(605));
		// Minutes are not capped at two digits, so 6000 seconds shows as 100:00.
		assertEquals("100:00", music.formatSeconds(6000));
	}
}
