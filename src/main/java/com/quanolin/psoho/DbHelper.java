package com.quanolin.psoho;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite file for DbAdapter. It creates no table: the schema comes from the
 * server's androiddb script at registration.
 */
public class DbHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "psoho.db";
	private static final int DATABASE_VERSION = 1;

	public DbHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
