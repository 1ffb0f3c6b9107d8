/*
 * Defines the SQLite schema for the two app tables and exposes the table and column names through
 * static getters, which DBManager uses to build its SQL. SQLiteOpenHelper calls onCreate only when
 * the database file named by DATABASE_NAME does not yet exist, and both tables are created there
 * with the same layout.
 */
package com.ixritro.pipeffects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
    private final Context context;

    private static String    DATABASE_NAME = "apps";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes
     * onUpgrade run, and that method does nothing here.
     */
    private static int       DATABASE_VERSION = 1;
    private static String    TABLE_APPS1 = "apps1";
    private static String    TABLE_APPS2 = "apps2";

    private static String COLUMN_ID = "id";
    private static String COLUMN_APPNAME = "appname";
    private static String COLUMN_APPURL = "appurl";
    private static String COLUMN_ICONURL = "iconurl";

    /**
     * Instance wrappers that forward to the static getters, reached through COMPANION.
     */
    public static final class Companion {

        private Companion() {
        }

        public final String getTable1Name() {
            return DatabaseHelper.getTable1Name();
        }

        public final String getTable2Name() {
            return DatabaseHelper.getTable2Name();
        }

        public final String getIdColumnName() {
            return DatabaseHelper.getIdColumnName();
        }

        public final String getAppNameColumnName() {
            return DatabaseHelper.getAppNameColumnName();
        }

        public final String getAppUrlColumnName() {
            return DatabaseHelper.getAppUrlColumnName();
        }

        public final String getIconUrlColumnName() {
            return DatabaseHelper.getIconUrlColumnName();
        }
    }

    public static final DatabaseHelper.Companion COMPANION =
            new DatabaseHelper.Companion();

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // AUTOINCREMENT keeps ids rising and never reuses them, which manageTables relies on
            // to find the newest rows; UNIQUE on the app URL makes a second insert of the same URL
            // fail.
            db.execSQL("CREATE TABLE " + TABLE_APPS1 + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_APPNAME + " TEXT," + COLUMN_APPURL + " TEXT UNIQUE," + COLUMN_ICONURL + " TEXT )");

            db.execSQL("CREATE TABLE " + TABLE_APPS2 + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_APPNAME + " TEXT," + COLUMN_APPURL + " TEXT UNIQUE," + COLUMN_ICONURL + " TEXT )");
        } catch (Exception exc) {
            // The error is reported rather than rethrown.
            new ErrorReporter().execute("DatabaseHelper - onCreate", exc.getLocalizedMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public DatabaseHelper(Context context) {
        // A null factory gives the default cursors.
        super(context, DatabaseHelper.DATABASE_NAME, null, DatabaseHelper.DATABASE_VERSION);
        this.context = context;
    }

    public static final String getTable1Name() {
        return TABLE_APPS1;
    }

    public static final String getTable2Name() {
        return TABLE_APPS2;
    }

    public static final String getIdColumnName() {
        return COLUMN_ID;
    }

    public static final String getAppNameColumnName() {
        return COLUMN_APPNAME;
    }

    public static final String getAppUrlColumnName() {
        return COLUMN_APPURL;
    }

    public static final String getIconUrlColumnName() {
        return COLUMN_ICONURL;
    }
}
