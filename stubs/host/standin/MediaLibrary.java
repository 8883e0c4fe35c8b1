/*
 * Stand-in for the phone's media library (the MediaStore provider, authority "media"): the tracks
 * its creator inserts, kept in an SQLite table per volume (external, internal), and queried with
 * the caller's own selection. Album art is one picture file for every album, when its creator
 * gives one; without it a request for art finds no file.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaLibrary extends ContentProvider {
	/** the album art of every album, or null for none */
	public static File art;
	/** how many descriptors of the art are handed out and not yet closed */
	public static int open;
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
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (art == null) {
			throw new FileNotFoundException(uri.toString());
		}
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY,
					new Handler(Looper.getMainLooper()), new ParcelFileDescriptor.OnCloseListener() {
						@Override
						public void onClose(IOException e) {
							open--;
						}
					});
			open++;
			return pfd;
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}

	@Override
	public String getType(Uri uri) {
		// This stub gives no MIME type, unlike the MediaStore provider, which reports one for its
		// media URIs.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// This stub removes nothing and reports 0, unlike the MediaStore provider, which deletes
		// matching rows.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
