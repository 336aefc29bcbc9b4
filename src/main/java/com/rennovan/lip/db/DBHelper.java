/*
 * Owns the SQLite file that holds chat messages. The framework calls onCreate the first time the
 * database is opened and onUpgrade when VERSION rises, and both end in createTable, which builds
 * the single table from the DBScheme.Message column names. An upgrade drops that table first, so
 * stored messages do not survive a version change.
 */
package com.rennovan.lip.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 *  DB helper
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "modootalk_db"; // DB file name
    /**
     * Raising this value makes the next open run onUpgrade, which deletes every stored message.
     */
    private static final int VERSION = 1; // DB version


    public DBHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String query = "DROP TABLE IF EXISTS " + DBScheme.Message.TABLE_NAME;
        db.execSQL(query);

        createTable(db);
    }

    /**
     * Every column besides the autoincrement _id is TEXT, so dates and user ids are stored as
     * strings.
     */
    private void createTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ");
        builder.append(DBScheme.Message.TABLE_NAME);
        builder.append(" (");
        builder.append(BaseColumns._ID);
        builder.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        builder.append(DBScheme.Message.CHAT_KEY);
        builder.append(" TEXT, ");
        builder.append(DBScheme.Message.FILE_NAME);
        builder.append(" TEXT, ");
        builder.append(DBScheme.Message.FROM_USER_ID);
        builder.append(" TEXT, ");
        builder.append(DBScheme.Message.MEMO);
        builder.append(" TEXT, ");
        builder.append(DBScheme.Message.REG_DATE);
        builder.append(" TEXT, ");
        builder.append(DBScheme.Message.TO_USER_ID);
        builder.append(" TEXT)");

        String sql_create = builder.toString();
        db.execSQL(sql_create);

    }


}
