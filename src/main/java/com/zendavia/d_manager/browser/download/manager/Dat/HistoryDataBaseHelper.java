/*
 * Opens the history SQLite database at version 1 and, the first time the file is created, builds
 * the single history table from the names in HistoryContract.
 */
package com.zendavia.d_manager.browser.download.manager.Dat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistoryDataBaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "HistoryDatabase.db";
    public static final int DATABASE_VERSION = 1;

    public HistoryDataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The id auto-increments, so SQLite never reuses the id of a deleted row. A row inserted
        // without a title gets 'TITLE', while url and time must always be supplied.
        String createeHistoryTableQuery = "CREATE TABLE " + HistoryContract.HistoryEntry.TABLE_NAME + "("
                + HistoryContract.HistoryEntry.COLOUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + HistoryContract.HistoryEntry.COLOUMN_TITLE + " TEXT NOT NULL DEFAULT 'TITLE', "
                + HistoryContract.HistoryEntry.COLOUMN_URL + " TEXT NOT NULL,"
                + HistoryContract.HistoryEntry.COLOUMN_TIME_IN_MILLISECONDS + " DOUBLE NOT NULL );";

        db.execSQL(createeHistoryTableQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
