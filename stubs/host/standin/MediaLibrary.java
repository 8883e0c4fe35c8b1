/*
 * Stand-in for the phone's media library (the MediaStore provider, authority "media"): the tracks
 * its creator inserts, kept in an SQLite table per volume (external, internal), and queried with
 * the caller's own selection. It stores no album art, so a request for art finds no file.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaLibrary extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table audio(_id INTEGER PRIMARY KEY AUTOINCREMENT, volume text, title text, artist text,"
				+ " album text, album_id int, duration int, _data text)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> args = new ArrayList<String>();
		args.add(uri.getPathSegments().get(0));
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		String where = "volume=?" + (selection == null ? "" : " and (" + selection + ")");
		return db.query("audio", projection, where, args.toArray(new String[0]), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("volume", uri.getPathSegments().get(0));
		return ContentUris.withAppendedId(uri, db.insert("audio", null, row));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
