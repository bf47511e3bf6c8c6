package com.quanolin.psoho;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves the subject list view vwPatList (rebuilt by Default.remakePatView) to the CursorLoader
 * of PatientListFragment. Read only: the rows come from tblandroid3 through the view.
 * QueryListProvider serves vwQueryList the same way.
 */
public class PatListProvider extends ContentProvider {

	static final String AUTHORITY = "com.quanolin.psoho.patlist";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/vwPatList");

	private DbHelper helper;

	/** The view this provider serves. */
	String view = "vwPatList";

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
			cursor = db.query(view, projection, selection, selectionArgs, null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION." + view + ".query: " + e.toString(), getContext());
			e.printStackTrace();
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + uri.getAuthority() + "." + view;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException(view + " is read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(view + " is read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(view + " is read only");
	}
}
