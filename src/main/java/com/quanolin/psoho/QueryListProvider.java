package com.quanolin.psoho;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves the query list view vwQueryList (rebuilt by Default.remakeQueryView) to the
 * CursorLoader of QueryListFragment. Read only: the rows come from tblquery, tblandroid3 and
 * tbluser through the view.
 */
public class QueryListProvider extends ContentProvider {

	static final String AUTHORITY = "com.quanolin.psoho.querylist";
	public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/vwQueryList");

	private DbHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DbHelper(getContext());
		return true;
	}

	/**
	 * The caller owns the cursor. The database stays open with the helper, so the cursor can be
	 * read after this returns.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			cursor = db.query("vwQueryList", projection, selection, selectionArgs, null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.QueryListProvider.query: " + e.toString(), getContext());
			e.printStackTrace();
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".vwQueryList";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("vwQueryList is read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("vwQueryList is read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("vwQueryList is read only");
	}
}
