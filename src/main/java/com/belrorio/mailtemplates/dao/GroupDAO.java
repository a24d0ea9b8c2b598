/*
 * Stores and reads rows of the SQLite groups table as Group objects, and also clears rows of the
 * templates table that belong to a group. The constructor opens a writable database that every
 * other method uses until close(). Reads run a query or raw SQL, then cursorToGroup copies the
 * current cursor row into a new Group by column name. Single-column and bulk updates build SQL
 * text directly, while the full-row update binds its id as an argument.
 */
package com.belrorio.mailtemplates.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.mailtemplates.model.Group;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GroupDAO {
	
	public static final String TAG = "GroupDAO";
	
	/**
	 * Projection for createGroup and getGroupById; cursorToGroup looks columns up by name, so the
	 * order of these names does not matter.
	 */
	public static String[] mAllColumns = { "_id", "name", 
										"description", "color", 
										"position", "icon" };
	
	// Database fields
	private SQLiteDatabase mDatabase;
	private DBHelper mDbHelper;
	private Context mContext;

	/**
	 * Opens the database at once, so a new instance can query without a separate open() call; an
	 * SQLException is only printed and mDatabase stays unset.
	 */
	public GroupDAO(Context context) {
		this.mContext = context;
		this.mDbHelper = new DBHelper(context);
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

	public Group createGroup(final String name, final String description,
			final String color, final long position, final String icon) {
		
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("color", color);
		values.put("position", position);
		values.put("icon", icon);
		
		// insert returns the new row id, or -1 when the row could not be added; with -1 the query
		// below finds no row and cursorToGroup returns null.
		long insertId = mDatabase.insert("groups", null, values);
		
		Cursor cursor = mDatabase.query("groups", mAllColumns, "_id = " + insertId, null, null, null, null);
		
		cursor.moveToFirst();
		Group newGroup = cursorToGroup(cursor);
		cursor.close();

		return newGroup;
	}
	
	/**
	 * Sets one column to the same integer on every group, e.g. (0, "position") runs UPDATE groups
	 * SET position = 0; the column name goes into the SQL text as is, so it must be an existing
	 * column.
	 */
	public void updateAllGroups(int newValue, String column) {
		String sql = "UPDATE groups SET " + column + " = " + String.valueOf(newValue);
		mDatabase.execSQL(sql);
	}
	
	/**
	 * Sets one integer column of a single group: (3, 7, "position") runs UPDATE groups SET
	 * position = 3 WHERE _id = 7; the long overload below builds the same statement.
	 */
	public void updateGroup(int newValue, long group_id, String column) {
		String sql = "UPDATE groups SET " + column + " = " + String.valueOf(newValue) +
					" WHERE _id = " + String.valueOf(group_id);
		mDatabase.execSQL(sql);
	}
	
	public void updateGroup(long newValue, long group_id, String column) {
		String sql = "UPDATE groups SET " + column + " = " + String.valueOf(newValue) +
					" WHERE _id = " + String.valueOf(group_id);
		mDatabase.execSQL(sql);
	}
	
	/**
	 * Overwrites all five data columns of one group and returns the number of rows changed, 0 when
	 * no group has that id.
	 */
	public int updateGroup(String name, String description, String color, long position, long group_id, String icon) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("color", color);
		values.put("position", position);
		values.put("icon", icon);
		String where = "_id = ?";
		String[] whereArgs = new String[1];
		whereArgs[0] = String.valueOf(group_id);
		
		return mDatabase.update("groups", values, where, whereArgs);
	}

	public void deleteGroup(Group group) {
		if (null == group)
			return;
		
		long id = group.getId();
		
		// Removes the group's templates before the group row, so no template is left pointing at a
		// deleted group id.
		String sql = "DELETE FROM templates" + 
				" WHERE group_id = " + String.valueOf(id);
		mDatabase.execSQL(sql);
		mDatabase.delete("groups", "_id"
				+ " = " + id, null);
	}
	
	public void deleteAllGroups() {
		
		String sql = "DELETE FROM templates";
		mDatabase.execSQL(sql);
		
		sql = "DELETE FROM groups";
		mDatabase.execSQL(sql);
	}
	
	public int getTemplatesCount(Group group) {
		if (null == group)
			return 0;
		
		long group_id = group.getId();
		int count = 0;
		
		String sql = "SELECT COUNT(*) FROM templates" +
				" WHERE group_id = " + String.valueOf(group_id);
		// COUNT(*) always yields exactly one row, so reading column 0 of the first row gives the
		// count, 0 for a group with no templates.
		Cursor cursor = mDatabase.rawQuery(sql, null);
		
		cursor.moveToFirst();
		count = cursor.getInt(0); 
		cursor.close();
		
		return count;
	}

	public List<Group> getAllGroups() {
		List<Group> groups = new ArrayList<Group>();

		String sql = "SELECT * FROM groups" +
				" ORDER BY position";

		Cursor cursor = mDatabase.rawQuery(sql, null); 
		
		if(cursor != null){
			// On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
			// skipped and an empty list is returned in ascending position order otherwise.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Group group = cursorToGroup(cursor);
				groups.add(group);
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		return groups;
	}
	
	public Group getGroupById(long group_id) {
		
		Group group = null;
		
		Cursor cursor = mDatabase.query("groups", 
				mAllColumns, "_id = ?", new String[]{String.valueOf(group_id)}, null, null, null);
		
		if(cursor != null){
			cursor.moveToFirst();
		}
		// When no group has this id the cursor is empty and cursorToGroup returns null.
		group = cursorToGroup(cursor);
		cursor.close();
		
		return group;
	}

	/**
	 * Returns the _id of a group whose name matches exactly, or -1 if none does; with duplicate
	 * names, whichever row the query returns first.
	 */
	public long groupExists(String name) {

		Cursor cursor = mDatabase.query("groups", 
					new String[] {"_id"}, "name = ?", new String[]{name}, null, null, null);
	
		long group_id = -1;
		if(cursor.moveToFirst()){
			if(cursor.getCount() != 0){
				group_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			}
		}
		cursor.close();
		
		return group_id;
	}

	/**
	 * Copies the row the cursor currently points at, so the caller must position it first; a null
	 * or empty cursor gives null.
	 */
	protected Group cursorToGroup(Cursor cursor) {

		// Check if cursor is missing or empty
		if (null == cursor || cursor.getCount() == 0) {
			return null;
		}

		Group group = new Group();
		try { // a failing column lookup leaves the remaining fields unset

			int id_index = cursor.getColumnIndexOrThrow("_id");
			if (id_index == -1)
				return null;
			group.setId(cursor.getLong(id_index));
			
			int name_index = cursor.getColumnIndexOrThrow("name");
			if (name_index != -1)
				group.setName(cursor.getString(name_index));
			
			int description_index = cursor.getColumnIndexOrThrow("description");
			if (description_index != -1)
				group.setDescription(cursor.getString(description_index));
			
			int color_index = cursor.getColumnIndexOrThrow("color");
			if (color_index != -1)
				group.setColor(cursor.getString(color_index));
			
			int index_index = cursor.getColumnIndexOrThrow("position");
			if (index_index != -1)
				group.setIndex(cursor.getLong(index_index));
			
			int icon_index = cursor.getColumnIndexOrThrow("icon");
			if (icon_index != -1)
				group.setIcon(cursor.getString(icon_index));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return group;
	}
}
