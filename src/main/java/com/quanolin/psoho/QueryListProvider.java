package com.quanolin.psoho;

import android.net.Uri;

/**
 * Serves the query list view vwQueryList (rebuilt by Default.remakeQueryView) to the
 * CursorLoader of QueryListFragment. Read only: the rows come from tblquery, tblandroid3 and
 * tbluser through the view.
 */
public class QueryListProvider extends PatListProvider {

	static final String AUTHORITY = "com.quanolin.psoho.querylist";
	public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/vwQueryList");

	public QueryListProvider() {
		view = "vwQueryList";
	}
}
