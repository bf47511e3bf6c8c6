/*
 * Each adapter owns one DbHelper. After openRead or openWrite it also holds the SQLiteDatabase
 * that every query, exec and drop method uses, so those methods need an open first. The open
 * methods retry until the helper hands back a database. The three batch runners commit in
 * fixed-size chunks, so statements in chunks that already committed stay committed when a later
 * statement fails.
 */
package com.quanolin.psoho;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import java.util.Vector;

/**
 * Wraps the app's SQLite database: opens it with retries and runs statements
 * in batched transactions.
 */
public class DbAdapter
{

	private final Context context;
	private DbHelper helper;
	private SQLiteDatabase database;

	public DbAdapter(Context ctx)
	{
		this.context = ctx;
		helper = new DbHelper(this.context);
	}

	public Cursor query(String qq)
	{
		// Runs the SQL with no bind arguments; the returned Cursor is the caller's to close.
		Cursor tempCursor = database.rawQuery(qq, null);
		return tempCursor;
	}

	public DbAdapter openRead(Context ctx) throws InterruptedException
	{
		// The loop never gives up. k counts attempts, and from the 51st attempt on, each pass logs
		// "while.a" before trying again.
		int k = 0;
		boolean itworked = false;
		while (itworked == false)
		{
			if (k >= 50)
			{
				AppUtils.logMessage(2, "while.a", ctx);
			}
			try
			{
				k++;
				this.database = helper.getReadableDatabase();
				itworked = true;
			}
			catch (Exception ee)
			{
				AppUtils.logMessage(3, "pausing for db openread", this.context);
				long funtime = SystemClock.elapsedRealtime();
				// The pause runs from 1000 to 1999 ms and depends on uptime. For example, 123456
				// ms elapsed gives 456 + 1000 = 1456 ms. An interrupt during the sleep propagates
				// to the caller.
				long moretime = funtime % 1000 + 1000;
				Thread.sleep(moretime);
			}
		}
		return this;
	}

	/**
	 * Returns "OK" or an error string instead of throwing. Each element is cast to String, and
	 * empty strings are skipped. Every 250 executed statements are committed as one chunk. With
	 * 600 statements, chunks commit after statements 250 and 500, and the last 100 commit after
	 * the loop.
	 */
	public String executeBatch(Vector vv)
	{
		String outgoing = "";
		try
		{
			database.beginTransaction();
			int cou = 0;
			int c = 0;
			for (c = 0; c < vv.size(); c++)
			{
				String temp = (String) vv.elementAt(c);

				if (temp.length() > 0)
				{
					cou++;

					database.execSQL(temp);

					if (cou >= 250)
					{
						database.setTransactionSuccessful();
						database.endTransaction();
						database.beginTransaction();
						cou = 0;
					}
				}
			}
			// When nothing ran since the last commit, or vv was empty, the open transaction ends
			// without being marked successful, so it commits nothing.
			if (cou > 0)
			{
				database.setTransactionSuccessful();
			}
			database.endTransaction();
			outgoing = "OK";
		}
		catch (Exception E)
		{
			// a failed statement rolls back the open chunk, so the database is not left locked
			if (database.inTransaction()) database.endTransaction();
			outgoing = "EXCEPTION 8800 (dbadapter.java): " + E.toString();
			AppUtils.logMessage(3, outgoing, this.context);
		}
		return (outgoing);
	}

	public void close()
	{
		try
		{
			// Closing the helper releases the database this adapter opened; failures are only
			// logged.
			helper.close();
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
			Log.e("mike", "semiunplanned exception at dbadapter.close");
		}
	}

	/**
	 * Mirrors openRead but asks for a writable database and logs each failed try with Log.e.
	 */
	public DbAdapter openWrite(Context ctx) throws InterruptedException
	{
		int k = 0;
		boolean itworked = false;
		while (itworked == false)
		{
			if (k >= 50)
			{
				AppUtils.logMessage(2, "while.b", ctx);
			}
			try
			{
				k++;
				this.database = helper.getWritableDatabase();
				itworked = true;
			}
			catch (Exception ee)
			{
				Log.e("mike", "pausing for db openwrite");
				long funtime = SystemClock.elapsedRealtime();
				long moretime = funtime % 1000 + 1000;
				Thread.sleep(moretime);
			}
		}
		return this;
	}

	public void execSql(String sql)
	{
		database.execSQL(sql);
	}

	/**
	 * Statements are separated by "|" and committed in chunks of 300. A failing statement's
	 * exception still reaches the caller.
	 */
	public void executeScript(String script)
	{
		try
		{
		database.beginTransaction();
		// The pipe is escaped because split takes a regex. Empty pieces, such as the one between
		// "||", are skipped.
		String[] statements = script.split("\\|");
		int count = 0;
		for (String statement : statements)
		{
			if (statement.length() > 0)
			{
				count++;
				database.execSQL(statement);
				if (count >= 300)
				{
					database.setTransactionSuccessful();
					database.endTransaction();
					database.beginTransaction();
					count = 0;
				}
			}
		}
		if (count > 0)
		{
			database.setTransactionSuccessful();
		}
		database.endTransaction();
		}
		catch (RuntimeException E)
		{
			// Only the open chunk is rolled back; rethrowing keeps the original exception for the
			// caller.
			if (database.inTransaction()) database.endTransaction();
			throw E;
		}
	}

	public String executeCaretScript(String script)
	{
		String outgoing = "";
		try
		{
			database.beginTransaction();
			// Splits on "^". Pieces of 10 characters or fewer are not executed, so "VACUUM;" (7
			// characters) would be skipped along with blank fragments.
			String[] statements = script.split("\\^");
			int cou = 0;
			for (String statement : statements)
			{
				if (statement.length() > 10)
				{
					cou++;
					database.execSQL(statement);
					if (cou >= 250)
					{
						database.setTransactionSuccessful();
						database.endTransaction();
						database.beginTransaction();
						cou = 0;
					}
				}
			}
			if (cou > 0)
			{
				database.setTransactionSuccessful();
			}
			database.endTransaction();
			outgoing = "OK";
		}
		catch (Exception E)
		{
			// a failed statement rolls back the open chunk, so the database is not left locked
			if (database.inTransaction()) database.endTransaction();
			outgoing = "EXCEPTION 8800: " + E.toString();
			AppUtils.logMessage(3, outgoing, this.context);
			E.printStackTrace();
		}
		return (outgoing);
	}

	public void dropTable(String tblname)
	{
		try
		{
			// The square brackets quote the name as an SQLite identifier; any error, such as a
			// missing table, is silently ignored.
			database.execSQL("drop table [" + tblname + "];");
		}
		catch (Exception E)
		{
		}
	}

	public void dropView(String viewname)
	{
		try
		{
			// Same pattern as dropTable, for views.
			database.execSQL("drop view [" + viewname + "];");
		}
		catch (Exception E)
		{
		}
	}
}
