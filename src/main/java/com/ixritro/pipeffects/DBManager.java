/*
 * Wraps a writable SQLite database holding two app lists, each a table of name, app URL and icon
 * URL rows. Callers call open() first, which stores the database that the other methods use, and
 * close() releases it. Inserts add one row, the getApps methods reload a whole table into the
 * matching list in AppState.accessors, and manageTables trims both tables. Each data method
 * catches its own exceptions and passes a method tag and the message to ErrorReporter instead of
 * throwing.
 */
package com.ixritro.pipeffects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public final class DBManager {

    private DatabaseHelper dbHelper;

    /**
     * Null until open() runs; a data method called before that fails inside its try block and the
     * error is reported.
     */
    private SQLiteDatabase database;

    private final Context context;

    public DBManager(Context context) {
        this.context = context;
    }

    public final DBManager open() {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public final void close() {
        // Closing the helper closes the database it opened, so open() is needed again before
        // further calls.
        dbHelper.close();
    }

    // Keeps only the newest rows of each table
    public final void manageTables() {
        try {
            // AUTOINCREMENT ids rise with each insert, so the subquery picks the 8 highest ids and
            // every other row is deleted: with ids 1 to 10, rows 1 and 2 go and 3 to 10 stay. A
            // table of 8 rows or fewer is left unchanged.
            database.execSQL("DELETE FROM " + DatabaseHelper.getTable1Name() + " WHERE " +
                    DatabaseHelper.getIdColumnName() + " NOT IN (SELECT " + DatabaseHelper.getIdColumnName() +
                    " FROM " + DatabaseHelper.getTable1Name() + " ORDER BY " + DatabaseHelper.getIdColumnName() +
                    " DESC" + " LIMIT 8)");

            // Same trim with a limit of 22, so with ids 1 to 30 the rows 1 to 8 are removed.
            database.execSQL("DELETE FROM " + DatabaseHelper.getTable2Name() + " WHERE " +
                    DatabaseHelper.getIdColumnName() + " NOT IN (SELECT " + DatabaseHelper.getIdColumnName() +
                    " FROM " + DatabaseHelper.getTable2Name() + " ORDER BY " + DatabaseHelper.getIdColumnName() +
                    " DESC" + " LIMIT 22)");
        } catch (Exception exc) {
            // Both statements share one try block, so if the first fails the second is skipped.
            new ErrorReporter().execute("DBManager-manageTables", exc.getLocalizedMessage());
        }
    }

    /// APPS-1
    public final void insertApps1(String appname, String appurl, String iconurl) {
        try {
            ContentValues contentValue = new ContentValues();
            contentValue.put(DatabaseHelper.getAppNameColumnName(), appname);
            contentValue.put(DatabaseHelper.getAppUrlColumnName(), appurl);
            contentValue.put(DatabaseHelper.getIconUrlColumnName(), iconurl);
            // The app URL column is UNIQUE; SQLiteDatabase.insert catches the constraint error and
            // returns -1, so a repeated URL is not stored and never reaches the catch block.
            database.insert(DatabaseHelper.getTable1Name(), null, contentValue);
        } catch (Exception exc) {
            new ErrorReporter().execute("DBManager-insertApps1", exc.getLocalizedMessage());
        }
    }

    public final void getApps1List() {
        try {
            // The list is replaced before the query, so a failed query leaves an empty list, not
            // the old contents.
            AppState.accessors.setApps1List(new ArrayList<AppInfo>());

            String[] columns = {
                    DatabaseHelper.getAppNameColumnName(),
                    DatabaseHelper.getAppUrlColumnName(),
                    DatabaseHelper.getIconUrlColumnName()
            };

            Cursor cursor = database.query(
                    DatabaseHelper.getTable1Name(),
                    columns,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor != null) {
                // On an empty table moveToFirst finds no row and isAfterLast is already true, so
                // nothing is added.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    AppState.accessors.getApps1List().add(
                            new AppInfo(
                            cursor.getString(cursor.getColumnIndex(DatabaseHelper.getAppNameColumnName())),
                            cursor.getString(cursor.getColumnIndex(DatabaseHelper.getAppUrlColumnName())),
                            cursor.getString(cursor.getColumnIndex(DatabaseHelper.getIconUrlColumnName()))));

                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception exc) {
            new ErrorReporter().execute("DBManager-getApps1List", exc.getLocalizedMessage());
        }
    }

    /// APPS-2
    public final void insertApps2(String appname, String appurl, String iconurl) {
        try {
            ContentValues contentValue = new ContentValues();
            contentValue.put(DatabaseHelper.getAppNameColumnName(), appname);
            contentValue.put(DatabaseHelper.getAppUrlColumnName(), appurl);
            contentValue.put(DatabaseHelper.getIconUrlColumnName(), iconurl);
            database.insert(DatabaseHelper.getTable2Name(), null, contentValue);
        } catch (Exception exc) {
            new ErrorReporter().execute("DBManager-insertApps2", exc.getLocalizedMessage());
        }
    }

    public final void getApps2List() {
        try {
            // Mirrors getApps1List for the second table and the second list.
            AppState.accessors.setApps2List(new ArrayList<AppInfo>());

            String[] columns = {
                    DatabaseHelper.getAppNameColumnName(),
                    DatabaseHelper.getAppUrlColumnName(),
                    DatabaseHelper.getIconUrlColumnName()
            };

            Cursor cursor = database.query(
                    DatabaseHelper.getTable2Name(),
                    columns,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    AppState.accessors.getApps2List().add(
                            new AppInfo(
                            cursor.getString(cursor.getColumnIndex(DatabaseHelper.getAppNameColumnName())),
                            cursor.getString(cursor.getColumnIndex(DatabaseHelper.getAppUrlColumnName())),
                            cursor.getString(cursor.getColumnIndex(DatabaseHelper.getIconUrlColumnName()))
                    ));

                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception exc) {
            new ErrorReporter().execute("DBManager-getApps2List", exc.getLocalizedMessage());
        }
    }
}
