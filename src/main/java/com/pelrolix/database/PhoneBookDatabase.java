/*
 * Opens a SQLite file through SQLiteOpenHelper with one all-text table holding an id, a display
 * name and four numbers.
 */
package com.pelrolix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PhoneBookDatabase extends SQLiteOpenHelper 
{
    public static String PhoneBookDatabaseName = "PhoneBookDatabase.db";

    public PhoneBookDatabase(Context context) 
    {
        // A null factory gives the default cursors; onUpgrade runs only when the version passed
        // here is raised above the stored one.
        super(context, PhoneBookDatabaseName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) 
    {        
        String query = "CREATE TABLE PhoneBookDatabase (ID TEXT, DisplayName TEXT, Number1 TEXT, Number2 TEXT, Number3 TEXT, Number4 TEXT)";

        db.execSQL(query);        
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        // An upgrade discards all stored rows and rebuilds an empty table.
        String query = "DROP TABLE IF EXISTS PhoneBookDatabase";
        
        db.execSQL(query);
        
        onCreate(db);
    }
}
