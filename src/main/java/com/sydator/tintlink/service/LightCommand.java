/*
 * Builds byte frames for light commands from templates kept in static arrays. Most getters first
 * draw a new RandomVar. They then patch their template in place and write getCheckSum's result
 * into the second-to-last byte. They return the array itself, so a later call overwrites what an
 * earlier caller received. getRGBColor, getWhiteReset and getRGBReset share rgbcolor, so bytes one
 * sets and another skips carry over.
 */
package com.sydator.tintlink.service;

import java.util.Calendar;

public class LightCommand {

	/**
	 * Open and close frames are returned as stored, with no random byte or recomputed checksum.
	 */
	private static byte[] open = { (byte) 0xAA, 0x0A, (byte) 0xFC, 0x3A,
			(byte) 0x86, 0x01, 0x0A, 0x01, 0x01, 0x00, 0x28, 0x0D };
	private static byte[] close = { (byte) 0xAA, 0x0A, (byte) 0xFC, 0x3A,
			(byte) 0x86, 0x01, 0x0A, 0x01, 0x00, 0x01, 0x28, 0x0D };
	private static byte[] rgbChange = { (byte) 0xAA, 0x0A, (byte) 0xFC, 0x3A,
			(byte) 0x86, 0x01, 0x0B, 0x01, 0x09, 0x05, 0x36, 0x0D };
	private static byte[] cctcommand = { (byte) 0xAA, 0x0A, (byte) 0xFC, 0x3A,
			(byte) 0x86, 0x01, 0x0E, 0x01, 0x01, 0x0B, 0x37, 0x0D };

	private static byte[] brightness = { (byte) 0xAA, 0x0A, (byte) 0xFC, 0x3A,
			(byte) 0x86, 0x01, 0x0C, 0x01, 0x01, 0x08, 0x32, 0x0D };
	private static byte[] night = { (byte) 0xAA, 0x0A, (byte) 0xFC, 0x3A,
			(byte) 0x86, 0x01, 0x10, 0x02, 0x03, 0x01, 0x08, 0x32, 0x0D };

	private static byte[] timeron = { (byte) 0xAA, 0x0A, (byte) 0xFC, 0x3A,
			(byte) 0x86, 0x00, 0x10, 0x09, 0x01, 0x02, 0x01, 0x00, 0x00, 0x00,
			0x05, 0x00, 0x05, 0x08, 0x32, 0x0D };
	private static byte[] timeroff = { (byte) 0xAA, 0x0A, (byte) 0xFC, 0x3A,
			(byte) 0x86, 0x00, 0x10, 0x09, 0x01, 0x02, 0x02, 0x00, 0x00, 0x00,
			0x05, 0x00, 0x05, 0x08, 0x32, 0x0D };

	private static byte[] wakeup = { (byte) 0xAA, 0x0A, (byte) 0xFC, 0x3A,
			(byte) 0x86, 0x01, 0x10, 0x09, 0x02, 0x01, 0x01, 0x00, 0x00, 0x00,
			0x05, 0x00, 0x05, 0x08, 0x32, 0x0D };

	private static byte[] rgbAddDec = { (byte) 0xAA, 0x0A, (byte) 0xFC, 0x3A,
			(byte) 0x86, 0x01, 0x0B, 0x01, 0x09, 0x05, 0x36, 0x0D };
	private static byte[] rgbcolor = { (byte) 0xAA, 0x0A, (byte) 0xFC, 0x3A,
			(byte) 0x86, 0x01, 0x0D, 0x06, 0x01, 0x00, 0x00, 0x00, 0x20, 0x30,
			0x0F, (byte) 0x90, 0x0D };

	/**
	 * Low byte of the last random draw, placed in each patched frame just before its checksum.
	 */
	private static byte RandomVar = 0;

	// open,close
	public static byte[] getOpenCloseCommand(boolean on) {

		// open
		if (on) {
			return open;
		}
		// close
		else {
			return close;
		}
	}

	// cct
	/**
	 * 
	 * @param process
	 *            0-max
	 */
	public static byte[] getCCTCommand(int process) {

		getRandomVar();
		// 0-max
		if (process >= 0 && process <= 9) {
			cctcommand[8] = (byte) (process + 2 & 0xff);
			cctcommand[9] = RandomVar;
			cctcommand[10] = getCheckSum(cctcommand);
		}
		return cctcommand;
	}

	// brightness
	/**
	 * 
	 * @param process
	 *            0-max
	 */
	public static byte[] getBrightnessCommand(int process) {

		getRandomVar();
		// 0-max
		if (process >= 0 && process <= 9) {
			brightness[8] = (byte) (process + 2 & 0xff);
			brightness[9] = RandomVar;
			brightness[10] = getCheckSum(brightness);
		}
		return brightness;
	}

	// night
	public static byte[] getNightCommand() {

		getRandomVar();
		night[10] = RandomVar;
		night[11] = getCheckSum(night);
		return night;
	}

	// timer on
	public static byte[] getTimerOnCommand(Calendar cuurent, int hour,
			int minute) {
		getRandomVar();
		// Current time is stored in reverse order: hour at 13, minute at 12, second at 11. The
		// target minute and hour go at 15 and 16.
		timeron[13] = (byte) cuurent.get(cuurent.HOUR_OF_DAY);
		timeron[12] = (byte) cuurent.get(cuurent.MINUTE);
		timeron[11] = (byte) cuurent.get(cuurent.SECOND);

		timeron[16] = (byte) hour;
		timeron[15] = (byte) minute;
		timeron[14] = 5;
		timeron[17] = RandomVar;
		timeron[18] = getCheckSum(timeron);
		return timeron;
	}

	// timer off
	public static byte[] getTimerOffCommand(Calendar cuurent, int hour,
			int minute) {

		getRandomVar();
		// Same layout as the timer-on frame; only the template differs.
		timeroff[13] = (byte) cuurent.get(cuurent.HOUR_OF_DAY);
		timeroff[12] = (byte) cuurent.get(cuurent.MINUTE);
		timeroff[11] = (byte) cuurent.get(cuurent.SECOND);

		timeroff[16] = (byte) hour;
		timeroff[15] = (byte) minute;
		timeroff[14] = 5;
		timeroff[17] = RandomVar;
		timeroff[18] = getCheckSum(timeroff);
		return timeroff;
	}

	// wake up
	public static byte[] getWakeupCommand(Calendar cuurent, int hour,
			int minute) {

		getRandomVar();
		wakeup[13] = (byte) cuurent.get(cuurent.HOUR_OF_DAY);
		wakeup[12] = (byte) cuurent.get(cuurent.MINUTE);
		wakeup[11] = (byte) cuurent.get(cuurent.SECOND);

		// Unlike the timer frames, byte 14 is not rewritten here and keeps its template value.
		wakeup[16] = (byte) hour;
		wakeup[15] = (byte) minute;
		wakeup[17] = RandomVar;
		wakeup[18] = getCheckSum(wakeup);
		return wakeup;
	}

	

	// rgb color
	/**
	 * 
	 * @param color
	 *            Color
	 */
	public static byte[] getRGBColor(int color) {

		getRandomVar();
		rgbcolor[8] = 1;
		// Drops the top byte and splits the rest into bytes 9–11, so 0xFF336699 gives 0x33, 0x66,
		// 0x99. Bytes 12 and 13 keep the template value or whatever a reset last wrote.
		int c = color & 0x00ffffff;
		rgbcolor[9] = (byte) (c >> 16);

		c &= 0x0000ffff;
		rgbcolor[10] = (byte) (c >> 8);

		c &= 0x000000ff;
		rgbcolor[11] = (byte) (c & 0xff);

		rgbcolor[14] = RandomVar;
		rgbcolor[15] = getCheckSum(rgbcolor);
		return rgbcolor;
	}
	
	public static byte[] getWhiteReset() {

		getRandomVar();
		// Byte 8 is 2 here and 1 in getRGBReset, the only difference between the two resets.
		rgbcolor[8] = 2;
		rgbcolor[9] = (byte) 128;
		rgbcolor[10] = (byte) 128;
		rgbcolor[11] = (byte) 128;

		rgbcolor[12] = (byte) 128;
		rgbcolor[13] = (byte) 128;
		rgbcolor[14] = RandomVar;
		rgbcolor[15] = getCheckSum(rgbcolor);
		return rgbcolor;
	}
	
	
	public static byte[] getRGBReset() {

		getRandomVar();
		rgbcolor[8] = 1;
		rgbcolor[9] = (byte) 128;
		rgbcolor[10] = (byte) 128;
		rgbcolor[11] = (byte) 128;

		rgbcolor[12] = (byte) 128;
		rgbcolor[13] = (byte) 128;
		rgbcolor[14] = RandomVar;
		rgbcolor[15] = getCheckSum(rgbcolor);
		return rgbcolor;
	}

	// rgb add and dec
	/**
	 * 
	 * @param process
	 *            0-max
	 */
	public static byte[] getRGBAddAndDec(int process) {

		getRandomVar();
		// There is no range check; only the low 8 bits of process are kept, so 256 sends 0.
		rgbAddDec[8] = (byte) (process & 0xff);
		rgbAddDec[9] = RandomVar;
		rgbAddDec[10] = getCheckSum(rgbAddDec);
		return rgbAddDec;
	}

	// get check sum
	public static byte getCheckSum(byte[] value) {

		byte checksum = 0;
		// Skips the first byte and the last two, the checksum slot and the final byte, then adds
		// 85 with byte wraparound. For the 12-byte CCT frame it sums indices 1–9, and the result
		// goes into index 10.
		for (int i = 1; i < value.length - 2; i++) {

			checksum += value[i];

		}
		checksum += 85;
		return checksum;
	}

	// get random value
	public static void getRandomVar() {
		// Gives 0–999; keeping the low 8 bits turns 700 into 188, stored as the signed byte -68.
		int value = (int) (Math.random() * 1000);
		RandomVar = (byte) (value & 0xff);
	}
}
