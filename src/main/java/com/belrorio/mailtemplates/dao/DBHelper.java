/*
 * Defines the app's SQLite schema and keeps each device's database file at the current version.
 * The constants name the tables and columns, and the CREATE statements build the six tables. The
 * helper creates every table on a fresh install and migrates older files in steps. onUpgrade runs
 * each step whose version threshold the stored version is below, so a version 1 file gets both
 * steps in order. checkDbIsValid opens another database file read-only and compares five of its
 * tables against the DAO column arrays, returning false on any mismatch or error.
 */
package com.belrorio.mailtemplates.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belrorio.mailtemplates.model.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The platform helper calls onConfigure before onCreate or onUpgrade, so the journal setting is
 * already in place when tables are built or altered.
 */
public class DBHelper extends SQLiteOpenHelper {
    private Context mContext;
    public static final String TAG = "DBHelper";

    /**
     * Both constructors pass this file name to the helper.
     */
    public static final String DATABASE_NAME = "mail.templates";
    /**
     * Raising this makes the platform call onUpgrade with the stored version. Each new version
     * needs its own step there, and its columns need to be in the CREATE statements below so fresh
     * and upgraded files end up alike.
     */
    private static final int DATABASE_VERSION = 3;

    public static final String TABLE_GROUPS = "groups";
    public static final String TABLE_TEMPLATES = "templates";
    public static final String TABLE_FAMILIES = "families";
    public static final String TABLE_USERS = "users";
    public static final String TABLE_MODELS = "models";
    public static final String TABLE_PLACEHOLDERS = "placeholders";

    /**
     * Several tables share the same column strings ("_id", "name", "description", "position"), so,
     * for example, COLUMN_GROUP_ID and COLUMN_TEMPLATE_ID produce identical SQL.
     */
    public static final String COLUMN_GROUP_ID = "_id";
    public static final String COLUMN_GROUP_NAME = "name";
    public static final String COLUMN_GROUP_DESCRIPTION = "description";
    public static final String COLUMN_GROUP_COLOR = "color";
    public static final String COLUMN_GROUP_INDEX = "position";
    public static final String COLUMN_GROUP_ICON = "icon";

    public static final String COLUMN_TEMPLATE_ID = "_id";
    public static final String COLUMN_TEMPLATE_NAME = "name";
    public static final String COLUMN_TEMPLATE_DESCRIPTION = "description";
    public static final String COLUMN_TEMPLATE_COLOR = "color";
    public static final String COLUMN_TEMPLATE_TEXT = "text";
    public static final String COLUMN_TEMPLATE_EMAIL = "email";
    public static final String COLUMN_TEMPLATE_CC = "cc";
    public static final String COLUMN_TEMPLATE_BCC = "bcc";
    public static final String COLUMN_TEMPLATE_SUBJECT = "subject";
    public static final String COLUMN_TEMPLATE_ATTACHMENT_PATH = "attachment_path";
    public static final String COLUMN_TEMPLATE_EMAIL_RECIPIENT_TYPE = "email_recipient_type";
    public static final String COLUMN_TEMPLATE_CC_RECIPIENT_TYPE = "cc_recipient_type";
    public static final String COLUMN_TEMPLATE_BCC_RECIPIENT_TYPE = "bcc_recipient_type";
    public static final String COLUMN_TEMPLATE_FAMILY_TYPE = "family_type";
    /**
     * The three family id columns hold families._id values only by convention; the schema declares
     * no foreign key.
     */
    public static final String COLUMN_TEMPLATE_EMAIL_FAMILY_ID = "email_family_id";
    public static final String COLUMN_TEMPLATE_CC_FAMILY_ID = "cc_family_id";
    public static final String COLUMN_TEMPLATE_BCC_FAMILY_ID = "bcc_family_id";
    public static final String COLUMN_TEMPLATE_FAVORITE = "favorite";
    public static final String COLUMN_TEMPLATE_INDEX = "position";
    public static final String COLUMN_TEMPLATE_ICON = "icon";
    /**
     * The schema declares no foreign key here, so nothing in the database ties this value to an
     * existing group row.
     */
    public static final String COLUMN_TEMPLATE_GROUP_ID = "group_id";

    public static final String COLUMN_FAMILY_ID = "_id";
    public static final String COLUMN_FAMILY_NAME = "name";
    public static final String COLUMN_FAMILY_DESCRIPTION = "description";
    public static final String COLUMN_FAMILY_TYPE = "type";

    public static final String COLUMN_USER_ID = "_id";
    public static final String COLUMN_USER_FAMILY_ID = "family_id";
    public static final String COLUMN_USER_NAME = "name";
    public static final String COLUMN_USER_DESCRIPTION = "description";
    public static final String COLUMN_USER_PHONE_NUMBER = "phone_number";
    public static final String COLUMN_USER_EMAIL = "email";
    public static final String COLUMN_USER_TYPE = "type";

    public static final String COLUMN_MODEL_ID = "_id";
    public static final String COLUMN_MODEL_NAME = "name";
    public static final String COLUMN_MODEL_DESCRIPTION = "description";
    public static final String COLUMN_MODEL_TEXT = "text";

    public static final String COLUMN_PLACEHOLDER_ID = "_id";
    public static final String COLUMN_PLACEHOLDER_NAME = "name";
    public static final String COLUMN_PLACEHOLDER_DESCRIPTION = "description";
    public static final String COLUMN_PLACEHOLDER_TEXT = "text";
    public static final String COLUMN_PLACEHOLDER_CODE = "code";
    public static final String COLUMN_PLACEHOLDER_INDEX = "position";
    public static final String COLUMN_PLACEHOLDER_TYPE = "type";

    /**
     * Every column except position is NOT NULL with no default, so an insert must supply each of
     * them or it fails.
     */
    private static final String SQL_CREATE_TABLE_GROUPS = "CREATE TABLE " + TABLE_GROUPS +"(" +
            COLUMN_GROUP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_GROUP_NAME + " TEXT NOT NULL, " +
            COLUMN_GROUP_DESCRIPTION + " TEXT NOT NULL, " +
            COLUMN_GROUP_COLOR + " TEXT NOT NULL, " +
            COLUMN_GROUP_INDEX + " INTEGER DEFAULT 0, " +
            COLUMN_GROUP_ICON + " TEXT NOT NULL " +
            ");";

    /**
     * Keep this in step with upgradeVersion3. Columns added there are nullable, so an upgraded
     * file accepts NULL where a freshly created one rejects it.
     */
    private static final String SQL_CREATE_TABLE_TEMPLATES = "CREATE TABLE " + TABLE_TEMPLATES +"(" +
            COLUMN_TEMPLATE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_TEMPLATE_NAME + " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_DESCRIPTION + " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_COLOR + " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_TEXT + " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_EMAIL + " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_CC + " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_BCC + " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_SUBJECT+ " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_ATTACHMENT_PATH + " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_EMAIL_RECIPIENT_TYPE + " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_CC_RECIPIENT_TYPE + " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_BCC_RECIPIENT_TYPE + " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_FAVORITE + " INTEGER NOT NULL, " +
            COLUMN_TEMPLATE_INDEX + " INTEGER DEFAULT 0, " +
            COLUMN_TEMPLATE_ICON + " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_FAMILY_TYPE + " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_EMAIL_FAMILY_ID + " INTEGER NOT NULL, " +
            COLUMN_TEMPLATE_CC_FAMILY_ID + " INTEGER NOT NULL, " +
            COLUMN_TEMPLATE_BCC_FAMILY_ID + " INTEGER NOT NULL, " +
            COLUMN_TEMPLATE_GROUP_ID + " INTEGER NOT NULL " +
            ");";

    private static final String SQL_CREATE_TABLE_FAMILIES = "CREATE TABLE " + TABLE_FAMILIES +"(" +
            COLUMN_FAMILY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_FAMILY_NAME + " TEXT NOT NULL, " +
            COLUMN_FAMILY_DESCRIPTION + " TEXT NOT NULL, " +
            COLUMN_FAMILY_TYPE + " TEXT NOT NULL " +
            ");";

    /**
     * family_id links each user to a families row; FamilyDAO deletes users by this column itself
     * because no cascade exists.
     */
    private static final String SQL_CREATE_TABLE_USERS = "CREATE TABLE " + TABLE_USERS +"(" +
            COLUMN_USER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_USER_NAME + " TEXT NOT NULL, " +
            COLUMN_USER_DESCRIPTION + " TEXT NOT NULL, " +
            COLUMN_USER_PHONE_NUMBER + " TEXT NOT NULL, " +
            COLUMN_USER_EMAIL + " TEXT NOT NULL, " +
            COLUMN_USER_TYPE + " TEXT NOT NULL, " +
            COLUMN_USER_FAMILY_ID + " INTEGER NOT NULL " +
            ");";

    private static final String SQL_CREATE_TABLE_MODELS = "CREATE TABLE " + TABLE_MODELS +"(" +
            COLUMN_MODEL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_MODEL_NAME + " TEXT NOT NULL, " +
            COLUMN_MODEL_DESCRIPTION + " TEXT NOT NULL, " +
            COLUMN_MODEL_TEXT + " TEXT NOT NULL " +
            ");";

    /**
     * position defaults to 0, so placeholders inserted without it all share index 0.
     */
    private static final String SQL_CREATE_TABLE_PLACEHOLDERS = "CREATE TABLE " + TABLE_PLACEHOLDERS +"(" +
            COLUMN_PLACEHOLDER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_PLACEHOLDER_NAME + " TEXT NOT NULL, " +
            COLUMN_PLACEHOLDER_DESCRIPTION + " TEXT NOT NULL, " +
            COLUMN_PLACEHOLDER_CODE + " TEXT NOT NULL, " +
            COLUMN_PLACEHOLDER_TYPE + " TEXT NOT NULL, " +
            COLUMN_PLACEHOLDER_TEXT + " TEXT NOT NULL, " +
            COLUMN_PLACEHOLDER_INDEX + " INTEGER DEFAULT 0 " +
            ");";

    public DBHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * The name and version arguments are not passed on. The helper still opens DATABASE_NAME at
     * DATABASE_VERSION, so this behaves like the one-argument constructor with a cursor factory.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                    int version){
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
        this.mContext = context;
    }

    /**
     * Runs only when the database file does not exist yet. It creates all six tables at the
     * current version, so no upgrade step runs for that file afterwards.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_GROUPS);
        db.execSQL(SQL_CREATE_TABLE_TEMPLATES);
        db.execSQL(SQL_CREATE_TABLE_FAMILIES);
        db.execSQL(SQL_CREATE_TABLE_USERS);
        db.execSQL(SQL_CREATE_TABLE_MODELS);
        db.execSQL(SQL_CREATE_TABLE_PLACEHOLDERS);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // With write-ahead logging off, the connection uses a rollback journal and commits go
        // straight into the single main database file.
        db.disableWriteAheadLogging();
    }

    /**
     * Example: a version 1 file passes both checks and gets the position columns and then the
     * version 3 columns. A version 2 file gets only the version 3 step. The steps must stay in
     * ascending order because later ones assume earlier columns exist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading the database from version " + oldVersion + " to " + newVersion);

        if(oldVersion < 2) {
            upgradeVersion2(db);
        }
        if (oldVersion < 3) {
            upgradeVersion3(db);
        }
    }

    public void upgradeVersion2(SQLiteDatabase db) {
        // Because of DEFAULT 0, existing rows read position as 0 after the ALTER.
        String sql = "ALTER TABLE " + TABLE_GROUPS + " ADD COLUMN " + COLUMN_GROUP_INDEX + " INTEGER DEFAULT 0;";
        db.execSQL(sql);
        sql = "ALTER TABLE " + TABLE_TEMPLATES + " ADD COLUMN " + COLUMN_TEMPLATE_INDEX + " INTEGER DEFAULT 0;";
        db.execSQL(sql);
    }

    /**
     * SQLite refuses ADD COLUMN with NOT NULL unless a non-null default is given. These columns
     * are therefore added as plain TEXT or INTEGER, and rows that existed before the upgrade hold
     * NULL in them.
     */
    public void upgradeVersion3(SQLiteDatabase db) {
        // All groups need an icon
        String sql = "ALTER TABLE " + TABLE_GROUPS + " ADD COLUMN " + COLUMN_GROUP_ICON + " TEXT;";
        db.execSQL(sql);

        // All templates need a bunch of columns
        sql = "ALTER TABLE " + TABLE_TEMPLATES + " ADD COLUMN " + COLUMN_TEMPLATE_ATTACHMENT_PATH + " TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE " + TABLE_TEMPLATES + " ADD COLUMN " + COLUMN_TEMPLATE_EMAIL_RECIPIENT_TYPE + " TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE " + TABLE_TEMPLATES + " ADD COLUMN " + COLUMN_TEMPLATE_CC_RECIPIENT_TYPE + " TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE " + TABLE_TEMPLATES + " ADD COLUMN " + COLUMN_TEMPLATE_BCC_RECIPIENT_TYPE + " TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE " + TABLE_TEMPLATES + " ADD COLUMN " + COLUMN_TEMPLATE_FAMILY_TYPE + " TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE " + TABLE_TEMPLATES + " ADD COLUMN " + COLUMN_TEMPLATE_EMAIL_FAMILY_ID + " INTEGER;";
        db.execSQL(sql);
        sql = "ALTER TABLE " + TABLE_TEMPLATES + " ADD COLUMN " + COLUMN_TEMPLATE_CC_FAMILY_ID + " INTEGER;";
        db.execSQL(sql);
        sql = "ALTER TABLE " + TABLE_TEMPLATES + " ADD COLUMN " + COLUMN_TEMPLATE_BCC_FAMILY_ID + " INTEGER;";
        db.execSQL(sql);
        sql = "ALTER TABLE " + TABLE_TEMPLATES + " ADD COLUMN " + COLUMN_TEMPLATE_FAVORITE + " INTEGER;";
        db.execSQL(sql);
        sql = "ALTER TABLE " + TABLE_TEMPLATES + " ADD COLUMN " + COLUMN_TEMPLATE_ICON + " TEXT;";
        db.execSQL(sql);

        // Create the families table
        db.execSQL(SQL_CREATE_TABLE_FAMILIES);

        // A new table for the users
        db.execSQL(SQL_CREATE_TABLE_USERS);

        // Create models table
        db.execSQL(SQL_CREATE_TABLE_MODELS);

        // Create the placeholders table
        db.execSQL(SQL_CREATE_TABLE_PLACEHOLDERS);
    }

    /**
     * Opens the given file read-only and returns true only if each listed table's column set
     * exactly equals the matching DAO's column array. Column order does not matter. A missing
     * table, missing column, extra column, or unreadable file returns false.
     */
    public static boolean checkDbIsValid(File filePath) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            List<Table> tableList = new ArrayList<>();
            // The expected columns come from the DAOs' public arrays, so changing a DAO array
            // changes what counts as a valid file. The models table is not in this list.
            Table groups = new Table(TABLE_GROUPS, GroupDAO.mAllColumns);
            tableList.add(groups);
            Table templates = new Table(TABLE_TEMPLATES, TemplateDAO.mAllColumns);
            tableList.add(templates);
            Table families = new Table(TABLE_FAMILIES, FamilyDAO.mAllColumns);
            tableList.add(families);
            Table users = new Table(TABLE_USERS, UserDAO.mAllColumns);
            tableList.add(users);
            Table placeholders = new Table(TABLE_PLACEHOLDERS, PlaceholderDAO.mAllColumns);
            tableList.add(placeholders);

            // This throws if the file is missing or is not a SQLite database; the catch below
            // turns that into false.
            database = SQLiteDatabase.openDatabase(
                    filePath.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            for (Table table : tableList) {
                // No rows need to match, because a cursor reports its column names even when the
                // table is empty.
                cursor = database.query(true, table.getName(), null, null, null,
                        null, null, null, null);
                String[] columns = table.getColumns();
                // Any missing expected column throws IllegalArgumentException, which the catch
                // turns into false. Example: a groups table without icon fails here.
                for (String item : columns) {
                    //Throws if not found
                    cursor.getColumnIndexOrThrow(item);
                }
                // This reverse check rejects extra columns. Example: a groups table with an
                // additional column "foo" passes the loop above but returns false here.
                String[] dbColumns = cursor.getColumnNames();
                for (String item : dbColumns) {
                    if (!Arrays.asList(table.getColumns()).contains(item)) {
                        return false;
                    }
                }
                // Closed before the next table because the cursor variable is overwritten on the
                // next pass.
                cursor.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Also closes them when a column check returns false or throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }
}
