/*
 * Reads and writes rows of the SQLite "users" table and builds User objects linked to their Family
 * through family_id. The constructor opens a writable database through DBHelper into mDatabase,
 * which the query and update methods use until close(). Inserts and the full-row update go through
 * ContentValues, while the single-column updates and the family-wide delete run SQL strings built
 * from their arguments. Read paths hand each row to cursorToUser, which resolves the Family
 * through a FamilyDAO.
 */
package com.belrorio.mailtemplates.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.mailtemplates.model.Family;
import com.belrorio.mailtemplates.model.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserDAO {
    public static final String TAG = "UserDAO";

    private SQLiteDatabase mDatabase;
    private DBHelper mDbHelper;
    private Context mContext;

    /**
     * Opens the database at once, so a new instance is ready for queries; an SQLException from
     * open() is printed and construction still finishes.
     */
    public UserDAO(Context context) {
        mDbHelper = new DBHelper(context);
        this.mContext=context;
        try {
            open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Projection for the full-row queries; cursorToUser reads columns by name, so the order here
     * is free.
     */
    public static String[] mAllColumns = {
            "_id",
            "name",
            "description",
            "phone_number",
            "email",
            "type",
            "family_id"};

    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
    }

    public void close() {
        mDbHelper.close();
        mDatabase.close();
    }

    /**
     * phone_number is always stored empty. The row is read back by the id insert returns, so the
     * result carries the stored values and the resolved Family; a failed insert gives -1, no row
     * is found and cursorToUser returns null.
     */
    public User createUser(String name, String description, String email,
                           String type, long familyId, FamilyDAO familyDAO) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("description", description);
        contentValues.put("phone_number", "");
        contentValues.put("email", email);
        contentValues.put("type", type);
        contentValues.put("family_id", familyId);
        long insertId = mDatabase.insert("users", null, contentValues);

        Cursor cursor = mDatabase.query("users", mAllColumns,
                "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        User newUser = cursorToUser(cursor, familyDAO);
        cursor.close();
        return newUser;
    }

    /**
     * Sets one integer column on every row, with no WHERE clause; the column name goes into the
     * SQL as given, so updateAllUsers(0, "x") runs "UPDATE users SET x = 0".
     */
    public void updateAllUsers(int value, String column) {
        String updateQuery = "UPDATE users" +
                " SET " + column + " = " + String.valueOf(value);
        mDatabase.execSQL(updateQuery);
    }

    /**
     * Same as updateAllUsers but limited to one row: value 1, id 7, column "c" gives "UPDATE users
     * SET c = 1 WHERE _id = 7".
     */
    public void updateUser(int value, long id, String column) {
        String updateQuery = "UPDATE users" +
                " SET " + column + " = " + String.valueOf(value) +
                " WHERE _id = " + String.valueOf(id);
        mDatabase.execSQL(updateQuery);
    }

    /**
     * Update a user through the .update() method which does a lot of the work.
     */
    public int updateUser(String name, String description, String email,
                          String type, long id, long familyId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("description", description);
        contentValues.put("phone_number", "");
        contentValues.put("email", email);
        contentValues.put("type", type);
        contentValues.put("family_id", familyId);
        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(id) };
        // Returns the number of rows changed, 0 when no user has this id; phone_number is reset to
        // an empty string as in createUser.
        return mDatabase.update("users", contentValues, selection, selectionArgs);
    }

    public void deleteUser(User user) {
        if (user == null) {
            return;
        }
        long id = user.getId();
        mDatabase.delete("users",
                "_id = " + id, null);
    }

    /**
     * Removes every user whose family_id matches; the families table is not touched here.
     */
    public void deleteAllUsers(long familyId) {
        String deleteQuery = "DELETE FROM users" +
                " WHERE family_id = " + String.valueOf(familyId);
        mDatabase.execSQL(deleteQuery);
    }

    /**
     * Users come in query order, with no ORDER BY; a family with no users gives an empty list
     * because an empty cursor reports isAfterLast at once.
     */
    public List<User> getUsersOfFamily(long familyId) {
        List<User> users;
        users = new ArrayList<User>();
        Cursor cursor = mDatabase.query("users",
                mAllColumns, "family_id = ?",
                new String[]{ String.valueOf(familyId) }, null, null, null);
        // One FamilyDAO serves all rows, so cursorToUser does not create one per user.
        FamilyDAO familyDAO = new FamilyDAO(mContext);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            User user = cursorToUser(cursor, familyDAO);
            users.add(user);
            cursor.moveToNext();
        }
        cursor.close();

        return users;
    }

    /**
     * Check if a user with the email provided exists in the given family.
     * Returns the id of the user if it exists, otherwise returns -1.
     */
    public long userExists(String email, long familyId) {
        long userId = -1;
        Cursor cursor = mDatabase.query("users",
                new String[]{"_id"},
                "family_id = ? AND email = ?",
                new String[]{ String.valueOf(familyId), email }, null, null, null);
        // moveToFirst is false when nothing matches, leaving -1; if several users share the email
        // in this family, the first row's id is returned.
        if (cursor.moveToFirst() && (cursor.getCount() != 0)) {
            userId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        cursor.close();
        return userId;
    }

    /**
     * Maps the cursor's current row, so the cursor must already sit on a row. A null or empty
     * cursor gives null; an exception while reading is printed and the partly filled User is still
     * returned.
     */
    private User cursorToUser(Cursor cursor, FamilyDAO familyDAO) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        User user = new User();
        try {
            int indexId = cursor.getColumnIndexOrThrow("_id");
            if (indexId == -1){
                return null;
            }
            user.setId(cursor.getLong(indexId));

            int indexName = cursor.getColumnIndexOrThrow("name");
            if (indexName != -1){
                user.setName(cursor.getString(indexName));
            }

            int indexDescription = cursor.getColumnIndexOrThrow("description");
            if (indexDescription != -1){
                user.setDescription(cursor.getString(indexDescription));
            }

            int indexPhoneNumber = cursor.getColumnIndexOrThrow("phone_number");
            if (indexPhoneNumber != -1){
                user.setPhoneNumber(cursor.getString(indexPhoneNumber));
            }

            int indexEmail = cursor.getColumnIndexOrThrow("email");
            if (indexEmail != -1){
                user.setEmail(cursor.getString(indexEmail));
            }

            int indexType = cursor.getColumnIndexOrThrow("type");
            if (indexType != -1){
                user.setType(cursor.getString(indexType));
            }

            int indexFamilyId = cursor.getColumnIndexOrThrow("family_id");
            if (indexFamilyId == -1){
                return null;
            }
            long familyId = cursor.getLong(indexFamilyId);
            // Reuse the caller's dao if one was given,
            // so that we don't have to create a new dao object each time we use this function
            if (familyDAO == null) {
                familyDAO = new FamilyDAO(mContext);
            }
            Family family = familyDAO.getFamilyById(familyId);
            // A family_id with no matching family leaves the User without a family instead of
            // failing.
            if (family != null) {
                user.setFamily(family);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }
}
