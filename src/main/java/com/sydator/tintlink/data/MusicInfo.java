/*
 * Plain record of one track as public mutable fields; the list adapter reads its bitmap, name,
 * artist and album name.
 */
package com.sydator.tintlink.data;

import android.graphics.Bitmap;

public class MusicInfo {
	public String url;// 路径
	public String name;
	public String artist;
	public int albumID;
	public Bitmap bm;
	public Bitmap roundbm;
	public int totalSecond;
	public int currentSeconds = 0;
	public String albumName;
	public int id;
}
