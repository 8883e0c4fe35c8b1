/*
 * SQLite store for lights and their groups, used through a lazily created process-wide instance.
 * getInstance builds the helper on the database "lightdb" and opens a writable connection kept in
 * a static field; every query method uses that field, so getInstance must run before any of them.
 * onCreate makes two tables: grouplight, with an id and a name, and light, with a name, a
 * Bluetooth address, a group id and an M value. Lights are looked up by address and groups by name
 * or id. Results come back as the inner LightData and GroupData holders, or as null when no row
 * matches.
 */
package com.sydator.tintlink.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Schema version passed by the shortest constructor; onUpgrade is empty, so raising this
	 * number leaves the tables as they are.
	 */
	private static final int VERSION = 1;

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory cursorFactory, int version) {
		super(context, name, cursorFactory, version);

	}

	public DatabaseHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public DatabaseHelper(Context context, String name) {
		this(context, name, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table grouplight(_id INTEGER PRIMARY KEY AUTOINCREMENT,groupname varchar(50))");
		db.execSQL("create table light(_id INTEGER PRIMARY KEY AUTOINCREMENT,name varchar(50),address varchar(50),groupid int, mvalue int)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	private static DatabaseHelper dbHelper = null;
	public static SQLiteDatabase sqliteDatabase;

	public final static String GroupTable = "grouplight";
	public final static String LightTable = "light";

	/**
	 * Only the first call's context is used; later calls return the same helper whatever context
	 * they pass.
	 */
	public static DatabaseHelper getInstance(Context ct) {
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(ct, "lightdb");
			sqliteDatabase = dbHelper.getWritableDatabase();
		}
		return dbHelper;
	}

	public LightData searchLight(String address) {
		LightData ld = null;
		// Reads a light's id, name and group id from the first matching row; the address in the
		// result is the argument itself, and mvalue is not read.
		Cursor cursor = sqliteDatabase.query(LightTable, new String[] { "_id",
				"name", "address", "groupid" }, "address=?",
				new String[] { address }, null, null, null);
		if (cursor != null && cursor.moveToNext()) {
			ld = new LightData();
			ld.id = cursor.getInt(cursor.getColumnIndex("_id"));
			ld.name = cursor.getString(cursor.getColumnIndex("name"));
			ld.address = address;
			ld.groupid = cursor.getInt(cursor.getColumnIndex("groupid"));
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ld;
	}

	public int searchLightMValue(String address) {
		Cursor cursor = sqliteDatabase.query(LightTable, new String[] {"mvalue" },"address=?",
				new String[] { address }, null, null, null);
		// -1 means no light row has this address.
		int mvalue = -1;// no exists
		if (cursor != null && cursor.moveToNext()) {
			mvalue = cursor.getInt(cursor.getColumnIndex("mvalue"));
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mvalue;
	}

	/**
	 * An address without a row is ignored; no row is created.
	 */
	public void updateLightMValue(String address, int mvalue) {
		ContentValues values = new ContentValues();
		values.put("mvalue",mvalue);
		sqliteDatabase.update(LightTable, values,"address=?",
				new String[] { address });
	}

	public class LightData {
		public int id;
		public String name;
		public String address;
		public int groupid;
	}

	public GroupData searchGroup(int id) {
		GroupData gd = null;
		Cursor cursor = sqliteDatabase.query(GroupTable, new String[] { "_id",
				"groupname" }, "_id=?", new String[] { String.valueOf(id) },
				null, null, null);
		if (cursor != null && cursor.moveToNext()) {
			gd = new GroupData();
			gd.id = cursor.getInt(cursor.getColumnIndex("_id"));
			gd.groupname = cursor.getString(cursor.getColumnIndex("groupname"));
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}

		return gd;
	}

	/**
	 * Creates a group only when no group has this name, then reads the new row back to get its
	 * generated id. If the name already exists, it returns null rather than the existing group.
	 */
	public GroupData addGroup(String groupName) {
		GroupData gd = null;
		Cursor cursor = sqliteDatabase.query(GroupTable, new String[] { "_id",
				"groupname" }, "groupname=?", new String[] { groupName }, null,
				null, null);
		// 不存在
		if (cursor == null || cursor.getCount() <= 0) {
			if (cursor != null) {
				cursor.close();
			}
			// add group
			ContentValues values = new ContentValues();
			values.put("groupname", groupName);
			sqliteDatabase.insert(GroupTable, null, values);
			// 获取刚插入的数据
			cursor = sqliteDatabase.query(GroupTable, new String[] { "_id",
					"groupname" }, "groupname=?", new String[] { groupName },
					null, null, null);
			if (cursor != null && cursor.moveToNext()) {
				gd = new GroupData();
				gd.id = cursor.getInt(cursor.getColumnIndex("_id"));
				gd.groupname = cursor.getString(cursor
						.getColumnIndex("groupname"));
				cursor.close();
			} else {
				if (cursor != null) {
					cursor.close();
				}
			}

		} else {
			cursor.close();
		}

		return gd;
	}

	/**
	 * Deletes by name only; light rows keep their groupid value.
	 */
	public void deleteGroup(String groupName) {
		sqliteDatabase.delete(GroupTable, "groupname=?",
				new String[] { groupName });
	}

	/**
	 * Returns an empty list when there are no groups, and null only when the query gives no
	 * cursor.
	 */
	public List<GroupData> getAllGroupData() {
		Cursor cursor = sqliteDatabase.query(GroupTable, new String[] { "_id",
				"groupname" }, null, null, null, null, null);
		List<GroupData> lgd = new ArrayList<GroupData>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				GroupData gd = new GroupData();
				gd.id = cursor.getInt(cursor.getColumnIndex("_id"));
				gd.groupname = cursor.getString(cursor
						.getColumnIndex("groupname"));
				lgd.add(gd);
			}
			cursor.close();
		} else {
			return null;
		}
		return lgd;
	}

	public class GroupData {
		public int id;
		public String groupname;
	}

	/**
	 * Writes the group id already set on ldv.ld, so the caller must set ld.groupid first; the row
	 * is matched by ld.address.
	 */
	public void updateLightGroupId(LightDevice ldv) {
		ContentValues values = new ContentValues();
		values.put("groupid", ldv.ld.groupid);
		sqliteDatabase.update(LightTable, values, "address=?",
				new String[] { ldv.ld.address });

	}

	/**
	 * Checks that a row for the address exists and only then renames it; otherwise nothing is
	 * written.
	 */
	public void updateLightName(LightDevice ldvLongClick, String newName) {
		Cursor cursor = sqliteDatabase.query(LightTable, new String[] { "_id",
				"name" }, "address=?",
				new String[] { ldvLongClick.ld.address }, null, null, null);
		// 存在
		if (cursor != null &&  cursor.getCount() > 0 ) {
			cursor.close();
			//update
			ContentValues values = new ContentValues();
			values.put("name", newName);
			sqliteDatabase.update(LightTable, values, "address=?",
					new String[] { ldvLongClick.ld.address });
		}else {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Matches the group by the name currently in gd.groupname, so gd must hold the stored name; gd
	 * itself is not changed to newName.
	 */
	public void updateGroupName(LightDevice ldvLongClick, String newName) {
		Cursor cursor = sqliteDatabase.query(GroupTable, new String[] { "_id",
				"groupname" }, "groupname=?",
				new String[] { ldvLongClick.gd.groupname }, null, null, null);
		// 存在
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			//update
			ContentValues values = new ContentValues();
			values.put("groupname", newName);
			sqliteDatabase.update(GroupTable, values, "groupname=?",
					new String[] { ldvLongClick.gd.groupname });
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public LightData addLight(LightDevice ldv) {
		LightData ld = null;
		ContentValues values = new ContentValues();
		// 统一为本地名字
		if ("SimpleBLEPeripheral".equals(ldv.btDevice.getName())) {
			values.put("name", "ledergb");

		} else {
			values.put("name", ldv.btDevice.getName());

		}
		values.put("address", ldv.btDevice.getAddress());

		// -1 marks a light that belongs to no group; mvalue is not set here.
		values.put("groupid", "-1");// 默认为-1，无群组
		sqliteDatabase.insert("light", null, values);
		// Reads a row for the address back to return its generated id; the query sets no ordering,
		// so any earlier row with the same address may come first.
		Cursor cursor = sqliteDatabase.query("light", new String[] { "_id",
				"name", "address", "groupid" }, "address=?",
				new String[] { ldv.btDevice.getAddress() }, null, null, null);
		if (cursor != null && cursor.moveToNext()) {
			ld = new LightData();
			ld.id = cursor.getInt(cursor.getColumnIndex("_id"));
			ld.name = cursor.getString(cursor.getColumnIndex("name"));
			ld.address = cursor.getString(cursor.getColumnIndex("address"));
			ld.groupid = cursor.getInt(cursor.getColumnIndex("groupid"));
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ld;

	}

}
