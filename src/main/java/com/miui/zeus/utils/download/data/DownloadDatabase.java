/*
 * Keeps download records in one SQLite table keyed by tag. saveRecord writes every field of a
 * record and replaces any row with the same tag. deleteRecord removes a single row by tag.
 * getAllRecords reads every row back into new DownloadRecord objects, in whatever order SQLite
 * returns them. The database opens on the first read or write, and onCreate builds the table at
 * that point.
 */
package com.miui.zeus.utils.download.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miui.zeus.utils.download.data.model.DownloadRecord;

import java.util.ArrayList;

/**
 * Stored downloads, one row a tag. Saving a tag again replaces its row.
 */
public class DownloadDatabase extends SQLiteOpenHelper {
	private static final String NAME = "downloads.db";
	private static final int VERSION = 1;
	private static final String TABLE = "records";

	public DownloadDatabase(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Making tag the primary key is what lets CONFLICT_REPLACE in saveRecord overwrite an
		// earlier row for the same tag instead of failing.
		db.execSQL("CREATE TABLE " + TABLE + " (tag TEXT PRIMARY KEY, url TEXT, file_name TEXT, file_path TEXT,"
				+ " category TEXT, total_size INTEGER, downloaded_size INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void saveRecord(DownloadRecord record) {
		ContentValues values = new ContentValues();
		values.put("tag", record.getTag());
		values.put("url", record.getUrl());
		values.put("file_name", record.getFileName());
		values.put("file_path", record.getFilePath());
		values.put("category", record.getCategory());
		values.put("total_size", record.getTotalSize());
		values.put("downloaded_size", record.getDownloadedSize());
		// Saving a record whose tag is already stored replaces the whole row, so every column
		// takes the new record's values.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteRecord(String tag) {
		getWritableDatabase().delete(TABLE, "tag = ?", new String[] {tag});
	}

	public ArrayList<DownloadRecord> getAllRecords() {
		ArrayList<DownloadRecord> list = new ArrayList<DownloadRecord>();
		// The query has no selection, order or limit, so every stored row is read.
		Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				DownloadRecord record = new DownloadRecord();
				record.setTag(cursor.getString(cursor.getColumnIndexOrThrow("tag")));
				record.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
				record.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("file_name")));
				record.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow("file_path")));
				record.setCategory(cursor.getString(cursor.getColumnIndexOrThrow("category")));
				record.setTotalSize(cursor.getLong(cursor.getColumnIndexOrThrow("total_size")));
				record.setDownloadedSize(cursor.getLong(cursor.getColumnIndexOrThrow("downloaded_size")));
				list.add(record);
			}
		} finally {
			// Closing in finally releases the cursor even when getColumnIndexOrThrow throws on a
			// missing column.
			cursor.close();
		}
		return list;
	}
}
