/*
 * SQLite access for a log table in the xbmc_DB database, with one row per recorded file update
 * holding a member id, a file id, and the dates and times of the update and of the file. The
 * nested OpenHelper creates the table and, on a version change, drops and rebuilds it. Reads,
 * deletes and updates all select rows by update_file_id through bound parameters. An instance
 * holds one open database connection from construction until db_close, after which it must not be
 * used.
 */
package com.dralelor.kewltv_xbmc_updater.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dralelor.kewltv_xbmc_updater.domain.items.updater_file_from_server_getter_setter;

import java.util.ArrayList;

public class tbl_update_log_database
{
	final String TAG = "Database of tbl_update_log";
	private static final String TABLE_NAME = "tbl_update_log";
	private SQLiteDatabase obj_tbl_update_log_db;
	private Context context;
	public static final String DATABASE_NAME = "xbmc_DB";
	/**
	 * Raising this value triggers onUpgrade, which drops the table, so all logged rows are lost.
	 */
	private static final int DATABASE_VERSION = 2;
	OpenHelper openHelper;
	private SQLiteStatement insertStmt;
	private static final String INSERT = "insert into "
		+ TABLE_NAME
		+ "(member_id,update_file_id,update_current_date,update_current_time,update_file_date,update_file_time)values(?,?,?,?,?,?)";

	public tbl_update_log_database(Context context)
	{
		this.context = context;
		openHelper = new OpenHelper(this.context);
		obj_tbl_update_log_db = openHelper.getWritableDatabase();
		// Only this constructor compiles insertStmt, so insert_update_log needs an instance built
		// with it. The other constructor opens the database for reading.
		this.insertStmt = obj_tbl_update_log_db.compileStatement(INSERT);
	}

	public tbl_update_log_database(Context context, SQLiteDatabase.CursorFactory factory)
	{
		this.context = context;
		openHelper = new OpenHelper(this.context);
		obj_tbl_update_log_db = openHelper.getReadableDatabase();
	}

	private static class OpenHelper extends SQLiteOpenHelper
	{
		OpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// The id column is filled by SQLite when an insert leaves it out. update_file_id has
			// no uniqueness constraint.
			db.execSQL("CREATE TABLE "
				+ TABLE_NAME
				+ " (id INTEGER PRIMARY KEY,member_id TEXT,update_file_id TEXT,update_current_date TEXT,update_current_time TEXT,update_file_date TEXT,update_file_time TEXT)");
		}

		@Override
		public void onUpgrade(
			SQLiteDatabase db,
			int oldVersion,
			int newVersion)
		{
			Log.w("Example", "Upgrading database, this will drop tables and recreate.");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	/* insert a row into the update log */
	public void insert_update_log(
		String member_id,
		String update_file_id,
		String update_current_date,
		String update_current_time,
		String update_file_date,
		String update_file_time)
	{
		try {
			// The compiled statement is reused, and each call overwrites all six bindings.
			// bindString rejects null, so a null argument ends in the catch and no row is written.
			insertStmt.bindString(1, member_id);
			insertStmt.bindString(2, update_file_id);
			insertStmt.bindString(3, update_current_date);
			insertStmt.bindString(4, update_current_time);
			insertStmt.bindString(5, update_file_date);
			insertStmt.bindString(6, update_file_time);
			// Inserting the same file id twice stores two rows. delete_update, update_log_file and
			// get_recod then all act on both.
			insertStmt.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* delete by update file id */
	public void delete_update(String row_id)
	{
		if (row_id == null) {
			return;
		}
		String where = "update_file_id = ?";
		// Every row with this file id is removed. A null id returns early without touching the
		// table.
		obj_tbl_update_log_db.delete(TABLE_NAME, where, new String[] { row_id });
	}

	/* checks whether a record exists for the file id */
	public boolean get_recod(String file_id)
	{
		boolean flag = false;
		if (file_id == null) {
			return flag;
		}
		String selectQuery = "SELECT * FROM "
			+ TABLE_NAME
			+ " WHERE  "
			+ "update_file_id"
			+ " = ?";
		Cursor cursor = obj_tbl_update_log_db.rawQuery(selectQuery, new String[] { file_id });
		// The result is true if at least one row matches, and false for a null id or no match.
		if (cursor.getCount() > 0) {
			flag = true;
		} else if (cursor.getCount() == 0) {

		}
		cursor.close();
		return flag;
	}

	/* update the log entry of a file */
	public void update_log_file(
		String id,
		String update_current_date,
		String update_current_time,
		String update_file_date,
		String update_file_time)
	{
		try {
			String qry = "UPDATE "
				+ TABLE_NAME
				+ " SET "
				+ "update_current_date=?,"
				+ "update_current_time=?,"
				+ "update_file_date=?,"
				+ "update_file_time=?"
				+ " WHERE update_file_id= ?";
			// The member id is not changed. If no row has this file id, nothing is updated and no
			// error is raised. Any SQL failure is printed and swallowed.
			obj_tbl_update_log_db.execSQL(qry, new Object[] {
				update_current_date,
				update_current_time,
				update_file_date,
				update_file_time,
				id });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* close database */
	public void db_close()
	{
		// The connection is closed before the helper. Any later call on this instance would use a
		// closed database.
		obj_tbl_update_log_db.close();
		openHelper.close();
	}

	/* count of records */
	public int getCount()
	{
		// All rows are selected with only one column fetched, so the count equals the table's row
		// count.
		Cursor cursor = obj_tbl_update_log_db.query(
			TABLE_NAME,
			new String[] { "member_id" },
			null,
			null,
			null,
			null,
			null);
		int count = cursor.getCount();
		if ((cursor != null) && !cursor.isClosed()) {
			cursor.close();
		}
		return count;
	}
	/* all update log records */

	public ArrayList<updater_file_from_server_getter_setter> get_update_log() {
		ArrayList<updater_file_from_server_getter_setter> update_log_list = new ArrayList<updater_file_from_server_getter_setter>();
		String selectQuery = "SELECT * FROM " + TABLE_NAME;
		Cursor cursor = obj_tbl_update_log_db.rawQuery(selectQuery, null);
		// On an empty table moveToFirst is false and the list comes back empty. The id column is
		// not copied into the objects.
		if (cursor.moveToFirst()) {
			do {// set data into variables
				updater_file_from_server_getter_setter obj = new updater_file_from_server_getter_setter();
				obj.set_member_id(cursor.getString(cursor.getColumnIndex("member_id")));
				obj.set_update_file_id(cursor.getString(cursor.getColumnIndex("update_file_id")));
				obj.set_update_current_date(cursor.getString(cursor.getColumnIndex("update_current_date")));
				obj.set_update_current_time(cursor.getString(cursor.getColumnIndex("update_current_time")));
				obj.set_update_file_date(cursor.getString(cursor.getColumnIndex("update_file_date")));
				obj.set_update_file_time(cursor.getString(cursor.getColumnIndex("update_file_time")));
				update_log_list.add(obj);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return update_log_list;
	}
}
