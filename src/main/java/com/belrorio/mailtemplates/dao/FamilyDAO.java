/*
 * Data access for the families table and for the users attached to each family through
 * users.family_id. The constructor opens one writable connection via DBHelper, and every method
 * works on that shared connection until close(). Lookups map rows to Family objects through
 * cursorToFamily, which returns null for an empty cursor. Deleting families also deletes their
 * users, since the schema has no cascade.
 */
package com.belrorio.mailtemplates.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.mailtemplates.model.Family;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FamilyDAO {
    public static final String TAG = "FamilyDAO";
    private SQLiteDatabase mDatabase;
    private DBHelper mDbHelper;
    private Context mContext;
    /**
     * DBHelper.checkDbIsValid treats this array as the exact column set a families table must
     * have. Adding a name here without a matching schema column makes every database fail that
     * check.
     */
    public static String[] mAllColumns = {
            DBHelper.COLUMN_FAMILY_ID,
            DBHelper.COLUMN_FAMILY_NAME,
            DBHelper.COLUMN_FAMILY_DESCRIPTION,
            DBHelper.COLUMN_FAMILY_TYPE
    };

    /**
     * Opens the database at construction, so the other methods can be called right away.
     */
    public FamilyDAO(Context context) {
        this.mContext = context;
        this.mDbHelper = new DBHelper(context);
        try {
            open();
        }
        catch (SQLException e){
            e.printStackTrace();
        }
    }

    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Closing the helper also closes the database it handed out. Calls after this fail until
     * open() is called again.
     */
    public void close(){
        mDbHelper.close();
        mDatabase.close();
    }

    /**
     * If insert fails it returns -1. The query for _id = -1 then finds no row, and cursorToFamily
     * returns null, so callers get null instead of an exception.
     */
    public Family createFamily(String name, String description, String type) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_FAMILY_NAME, name);
        values.put(DBHelper.COLUMN_FAMILY_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_FAMILY_TYPE, type);
        long insertId = mDatabase.insert(DBHelper.TABLE_FAMILIES, null, values);
        Cursor cursor = mDatabase.query(DBHelper.TABLE_FAMILIES, mAllColumns,
                DBHelper.COLUMN_FAMILY_ID+ " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        Family newFamily = cursorToFamily(cursor);
        cursor.close();
        return newFamily;
    }

    /**
     * Sets the given integer on every row of families. column is concatenated into the SQL as-is,
     * so it must be a real column name.
     */
    public void updateAllFamilies(int value, String column) {
        String sql = "UPDATE "
                + DBHelper.TABLE_FAMILIES
                + " SET "
                + column + " = " + String.valueOf(value);
        mDatabase.execSQL(sql);
    }

    /**
     * Same as updateAllFamilies but limited to the row whose _id equals id. No row changes if the
     * id is absent.
     */
    public void updateFamily(int value, long id, String column) {
        String sql = "UPDATE "
                + DBHelper.TABLE_FAMILIES
                + " SET "
                + column + " = " + String.valueOf(value)
                + " WHERE " + DBHelper.COLUMN_FAMILY_ID + " = " + String.valueOf(id);
        mDatabase.execSQL(sql);
    }

    /**
     * Returns the number of rows changed, which is 0 when no family has this id.
     */
    public int updateFamily(String name, String description, String type, long id) {
        String where = DBHelper.COLUMN_FAMILY_ID + " = ?";
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_FAMILY_NAME, name);
        values.put(DBHelper.COLUMN_FAMILY_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_FAMILY_TYPE, type);
        return mDatabase.update(DBHelper.TABLE_FAMILIES, values, where,
                new String[]{String.valueOf(id)});
    }

    /**
     * A null family is ignored. Otherwise the family's users are deleted before the family itself.
     */
    public void deleteFamily(Family family) {
        if(family == null) {
            return;
        }
        // Remove the family's users first, then the family itself
        long id = family.getId();
        String sql = "DELETE FROM " + DBHelper.TABLE_USERS + " WHERE "
                + DBHelper.COLUMN_USER_FAMILY_ID + " = " + String.valueOf(id);
        mDatabase.execSQL(sql);
        mDatabase.delete(DBHelper.TABLE_FAMILIES, DBHelper.COLUMN_FAMILY_ID
                + " = " + id, null);
    }

    /**
     * Only the users and families tables are emptied. Template rows keep whatever family ids they
     * held.
     */
    public void deleteAllFamilies() {
        // Remove all users, then all families
        mDatabase.execSQL("DELETE FROM " + DBHelper.TABLE_USERS);
        mDatabase.execSQL("DELETE FROM " + DBHelper.TABLE_FAMILIES);
    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst succeeds. The result is 0 for a null
     * family or a family without users.
     */
    public int getUsersCount(Family family){
        if(family == null) {
            return 0;
        }
        String sql = "SELECT COUNT(*) FROM " + DBHelper.TABLE_USERS + " WHERE " + DBHelper.COLUMN_USER_FAMILY_ID + " = " + family.getId();
        Cursor cursor = mDatabase.rawQuery(sql,null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Rows come back in no specified order. On an empty table, moveToFirst leaves the cursor after
     * the last row, the loop is skipped, and an empty list is returned.
     */
    public List<Family> getAllFamilies() {
        List<Family> familyList = new ArrayList<>();

        Cursor cursor = mDatabase.query(DBHelper.TABLE_FAMILIES, mAllColumns,
                null, null, null, null,
                null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Family family = cursorToFamily(cursor);
                familyList.add(family);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return familyList;
    }

    /**
     * When no row matches, the cursor has zero rows and cursorToFamily returns null.
     */
    public Family getFamilyById(long id) {
        Cursor cursor = mDatabase.query(DBHelper.TABLE_FAMILIES,
                mAllColumns, DBHelper.COLUMN_FAMILY_ID + " = ?",
                new String[] {String.valueOf(id)}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        Family family = cursorToFamily(cursor);
        cursor.close();
        return family;
    }

    /**
     * Returns the _id of the first row whose name equals the argument with SQLite's default
     * case-sensitive comparison, or -1 if none matches. This overload returns an id, while the
     * long overload returns a boolean.
     */
    public long familyExists(String name) {
        long id = -1;
        Cursor cursor = mDatabase.query(DBHelper.TABLE_FAMILIES, new String[] {DBHelper.COLUMN_FAMILY_ID},
                DBHelper.COLUMN_FAMILY_NAME + " = ?",
                new String[] {name}, null, null, null);

        if (cursor.moveToFirst() &&
                cursor.getCount() != 0) {
            id = cursor.getLong(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_FAMILY_ID));
        }
        cursor.close();
        return id;
    }

    public boolean familyExists(long id) {
        boolean exists = false;
        //Get the cursor from the table and see if it has at least 1 entry
        String sql = "SELECT 1 FROM " + DBHelper.TABLE_FAMILIES
                + " WHERE " + DBHelper.COLUMN_FAMILY_ID + " = " + String.valueOf(id);

        Cursor cursor = mDatabase.rawQuery(sql,null);
        if (cursor.moveToFirst() &&
                cursor.getCount() != 0) {
            exists = true;
        }

        cursor.close();
        return exists;
    }

    /**
     * Reads the row the cursor currently points at, so callers must position it first. If a column
     * is missing, getColumnIndexOrThrow throws, the catch logs it, and the Family is returned with
     * only the fields read before that point.
     */
    protected Family cursorToFamily(Cursor cursor) {
        if(cursor == null || cursor.getCount() == 0) {
            return null;
        }

        Family family = new Family();
        try {
            int index = cursor.getColumnIndexOrThrow(DBHelper.COLUMN_FAMILY_ID);
            if (index != -1) {
                family.setId(cursor.getLong(index));
            } else {
                return null;
            }

            index = cursor.getColumnIndexOrThrow(DBHelper.COLUMN_FAMILY_NAME);
            if (index != -1) {
                family.setName(cursor.getString(index));
            }

            index = cursor.getColumnIndexOrThrow(DBHelper.COLUMN_FAMILY_DESCRIPTION);
            if (index != -1) {
                family.setDescription(cursor.getString(index));
            }

            index = cursor.getColumnIndexOrThrow(DBHelper.COLUMN_FAMILY_TYPE);
            if (index != -1) {
                family.setType(cursor.getString(index));
            }

        } catch(Exception e){
            e.printStackTrace();
        }

        return family;
    }
}
