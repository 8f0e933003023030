/*
 * Creates and opens the local SQLite database that holds the schools table. onCreate runs only
 * when the database is first made, and builds the columns in the order that DBSchool's Cursor
 * constructor reads by position. onUpgrade does nothing, so raising DATABASE_VERSION changes no
 * existing table.
 */
package com.welvirex.governorphilipkingps.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WelvirexOpenHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "Welvirex";
    private static final int DATABASE_VERSION = 1;

    public WelvirexOpenHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String query;

        query = "CREATE TABLE `schools` ";
        query = query + "(schoolid TEXT,";
        query = query + "schoolname TEXT,";
        query = query + "loadscreen_lan TEXT,";
        query = query + "loadscreen_port TEXT,";
        query = query + "isdefault INT";
        query = query + ")";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
