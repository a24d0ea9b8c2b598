/*
 * Stores and reads rows of the SQLite placeholders table as Placeholder objects. The constructor
 * opens a writable database that all methods share until close(). Reads run a query, then
 * cursorToPlaceholder copies the current row into a new Placeholder by column name; single-column
 * updates build SQL text, while the full-row update binds the id as an argument.
 */
package com.belrorio.mailtemplates.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.mailtemplates.model.Placeholder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PlaceholderDAO {
	
	public static final String TAG = "PlaceholderDAO";
	
	/**
	 * Projection for createPlaceholder and getAllPlaceholders; column order does not matter
	 * because cursorToPlaceholder finds each column by name.
	 */
	public static String[] mAllColumns = { "_id", "name", 
										"description", "code", 
										"type", "text", 
										"position" };
	
	// Database fields
	private SQLiteDatabase mDatabase;
	private DBHelper mDbHelper;
	private Context mContext;

	/**
	 * Opens the database immediately; an SQLException is only printed and mDatabase stays unset.
	 */
	public PlaceholderDAO(Context context) {
		this.mDbHelper = new DBHelper(context);
		this.mContext = context;
		try {
			this.open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void open() throws SQLException {
		mDatabase = mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
		mDatabase.close();
	}

	public Placeholder createPlaceholder(final String name, final String description,
			final String code, final String type, final String text, final long position) {
		
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("code", code);
		values.put("type", type);
		values.put("text", text);
		values.put("position", position);
		
		// A failed insert returns -1, so the follow-up query finds nothing and the method returns
		// null.
		long insertId = mDatabase.insert("placeholders", null, values);
		
		Cursor cursor = mDatabase.query("placeholders", mAllColumns, "_id = " + insertId, null, null, null, null);
		
		cursor.moveToFirst();
		Placeholder newPlaceholder = cursorToPlaceholder(cursor);
		cursor.close();

		return newPlaceholder;
	}

	/**
	 * Sets one integer column on every placeholder; the column name is inserted as SQL text and
	 * must be an existing column, e.g. (1, "position") gives UPDATE placeholders SET position = 1.
	 */
	public void updateAllPlaceholders(int newValue, String columnName) {
		String sql = "UPDATE placeholders SET " + columnName + " = " + String.valueOf(newValue);
		mDatabase.execSQL(sql);
	}
	
	/**
	 * Same statement limited to one row: (2, 5, "position") gives UPDATE placeholders SET position
	 * = 2 WHERE _id = 5; the long overload below differs only in the value type.
	 */
	public void updatePlaceholder(int newValue, long placeholder_id, String columnName) {
		String sql = "UPDATE placeholders SET " + columnName + " = " + String.valueOf(newValue) +
					" WHERE _id = " + String.valueOf(placeholder_id);
		mDatabase.execSQL(sql);
	}
	
	public void updatePlaceholder(long newValue, long placeholder_id, String columnName) {
		String sql = "UPDATE placeholders SET " + columnName + " = " + String.valueOf(newValue) +
					" WHERE _id = " + String.valueOf(placeholder_id);
		mDatabase.execSQL(sql);
	}
	
	/**
	 * Replaces all six data columns of one placeholder and returns the number of rows changed, 0
	 * if the id is absent.
	 */
	public int updatePlaceholder(String name, String description, String code, String type, 
			String text, long position, long placeholder_id) {
		
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("code", code);
		values.put("type", type);
		values.put("text", text);
		values.put("position", position);
		String where = "_id = ?";
		String[] whereArgs = new String[1];
		whereArgs[0] = String.valueOf(placeholder_id);
		
		return mDatabase.update("placeholders", values, where, whereArgs);
	}

	/**
	 * A null placeholder is ignored; otherwise only its own row is deleted, nothing in other
	 * tables.
	 */
	public void deletePlaceholder(Placeholder placeholder) {
		if (null == placeholder)
			return;
		
		long id = placeholder.getId();
		
		mDatabase.delete("placeholders", "_id"
				+ " = " + id, null);
	}
	
	public void deleteAllPlaceholders() {
		String sql = "DELETE FROM placeholders";
		mDatabase.execSQL(sql);
	}

	public List<Placeholder> getAllPlaceholders() {
		List<Placeholder> placeholders = new ArrayList<Placeholder>();

		Cursor cursor = mDatabase.query("placeholders", mAllColumns, 
				null, null, null, null, "position");

		// On an empty table moveToFirst fails and isAfterLast is already true, so the result is an
		// empty list; otherwise rows come in ascending position.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Placeholder placeholder = cursorToPlaceholder(cursor);
			placeholders.add(placeholder);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return placeholders;
	}

	/**
	 * Looks a placeholder up by the pair of code and type, so the same code under another type
	 * does not match; returns its _id or -1.
	 */
	public long placeholderExists(String code, String type) {
		Cursor cursor = mDatabase.query("placeholders", 
					new String[] {"_id"}, 
					"code = ? AND " + 
					"type = ?", 
					new String[] {code, type}, null, null, null);

		long placeholder_id = -1;
		if (cursor.moveToFirst()) {
			if(cursor.getCount() != 0){
				placeholder_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			}
		}
		cursor.close();

		return placeholder_id;
	}

	/**
	 * Copies the row the cursor currently points at into a new Placeholder; the caller positions
	 * the cursor, and a null or empty cursor yields null.
	 */
	private Placeholder cursorToPlaceholder(Cursor cursor) {
		// Check if cursor is missing or empty
		if (null == cursor || cursor.getCount() == 0) {
			return null;
		}
		
		Placeholder placeholder = new Placeholder();
		try { // a failing column lookup leaves the remaining fields unset

			int id_index = cursor.getColumnIndexOrThrow("_id");
			if (id_index == -1)
				return null;
			placeholder.setId(cursor.getLong(id_index));
			
			int name_index = cursor.getColumnIndexOrThrow("name");
			if (name_index != -1)
				placeholder.setName(cursor.getString(name_index));
			
			int description_index = cursor.getColumnIndexOrThrow("description");
			if (description_index != -1)
				placeholder.setDescription(cursor.getString(description_index));
			
			int code_index = cursor.getColumnIndexOrThrow("code");
			if (code_index != -1)
				placeholder.setCode(cursor.getString(code_index));
			
			int type_index = cursor.getColumnIndexOrThrow("type");
			if (type_index != -1)
				placeholder.setType(cursor.getString(type_index));
			
			int text_index = cursor.getColumnIndexOrThrow("text");
			if (text_index != -1)
				placeholder.setText(cursor.getString(text_index));
			
			int index_index = cursor.getColumnIndexOrThrow("position");
			if (index_index != -1)
				placeholder.setIndex(cursor.getLong(index_index));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return placeholder;
	}
}
