/*
 * Creates the table tbchat in the per-user database the first time the database is opened.
 * onUpgrade does nothing, so a version change keeps the existing table and its rows as they are.
 */
package com.app.hered;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The per-user chat database: the table tbchat.
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists tbchat(id integer primary key autoincrement, is_from integer, "
				+ "chat_user text, chat_time text, chat_content text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
