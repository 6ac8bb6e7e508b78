/*
 * Creates the local SQLite database mailDB at version 1 with two tables, mails and outbox, each
 * keyed by an autoincrement id and holding theme, contents, time and address text. Only mails also
 * has a status column.
 */
package com.welnevik.codevo.mailservice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBHelper extends SQLiteOpenHelper{

    public DBHelper(Context context){
        super(context, "mailDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database does not exist yet; SQLite does not
        // enforce the varchar lengths, which only give the columns text affinity.
        db.execSQL("create table mails ("
                + "id integer primary key autoincrement,"
                + "theme varchar(30),"
                + "contents varchar(2000),"
                + "status text,"
                + "time varchar(50),"
                + "address varchar(70)"
                + ");");

        db.execSQL("create table outbox ("
                + "id integer primary key autoincrement,"
                + "theme varchar(30),"
                + "contents varchar(2000),"
                + "time varchar(50),"
                + "address varchar(70)"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
