/*
 * Builds a scrollable preview of one query from the local SQLite database and, on request, makes
 * the queried form the current one. onCreate reads the query row and its fields for theme.queryId
 * and renders them as escaped HTML. It also keeps the form's subjectvisitsurveyid in svsId, and
 * the Open form button is added only when that is non-empty. Clicks reach openForm or
 * cancelPreview through QueryPreviewClickListener, and each of those hands one result to the
 * ResultCallback before dismissing.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the query picked in the query list (its id is in theme.queryId, its subject in
 * theme.subjectId, both set by QueryListFragment) with the fields it asks about. "Open form" loads
 * the queried form and its selected fields into theme and reports "[OK]"; "Cancel" reports
 * "[CANCEL]".
 */
public class QueryPreviewDialog extends Dialog {

	/**
	 * Base width for the layout: the message, button rows and title all take 90 percent of it.
	 */
	public int dialogWidth = 400;
	public int dialogHeight = 400;
	/**
	 * Public so the caller can set them before show(): title heads the dialog, and a non-empty
	 * message is put before the query text as HTML.
	 */
	public String title = "dialog title";
	public String message = "dialog desc";
	/**
	 * Shared state: onCreate reads queryId and the colours from it, and openForm writes
	 * connectionInfo and the form's globals into it.
	 */
	public QueryRecord theme;

	private Context context;
	private String name;
	ResultCallback callback;
	/** subjectvisitsurveyid of the queried form, read in onCreate. */
	String svsId = "";

	public QueryPreviewDialog(Context context, String name, ResultCallback callback, QueryRecord theme) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.name = name;
		this.callback = callback;
		this.theme = theme;
	}

	/**
	 * Makes the queried form the current one: its visit is looked up in the loaded visits, then
	 * the form is prepared with that subjectvisitsurveyid and the query's fields are loaded.
	 */
	final void openForm() {
		AppUtils.logMessage(3, "STARTING: DialogQueryPreview.openForm, svsid: " + svsId, context);
		try {
			// the query's form may be in any visit: the forms of every visit are read for the lookup
			theme.connectionInfo = new SubjectLoader(context, theme.studyId, theme.siteId, theme.subjectId, theme.syncTask, theme.deviceId, "ALL", theme, "DialogQueryPreview");
			// Depends on connectionInfo from the line above for the visit lookup; svsId was filled
			// by onCreate.
			String subjectVisitId = AppUtils.getSubjectVisitIdForSurvey(context, theme, svsId);
			AppUtils.prepareGlobalsForFormLoad(context, theme, "DialogQueryPreview", subjectVisitId, false, svsId);
			AppUtils.loadSelectedQueryFields(context, theme);
			callback.onResult("[OK]");
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.DialogQueryPreview.openForm: " + e.toString(), context);
			e.printStackTrace();
			// A failed lookup or load reports [CANCEL], so QueryPreviewListener goes back to the
			// query list instead of opening the form.
			callback.onResult("[CANCEL]");
		}
		// Reached on both paths, after the callback has run.
		dismiss();
	}

	/**
	 * whoami only labels the log entry, for example "button" from QueryPreviewClickListener.
	 */
	final void cancelPreview(String whoami) {
		AppUtils.logMessage(3, "DialogQueryPreview.cancel: " + whoami, context);
		callback.onResult("[CANCEL]");
		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logMessage(3, "STARTING: DialogQueryPreview.onCreate, queryid: " + theme.queryId, context);
		// With the default width, rows are 400 * 90 / 100 = 360 pixels wide.
		int usePercent = 90;
		LinearLayout outer = AppUtils.createLinearLayout(context, "vert", dialogWidth * usePercent / 100, 0, Gravity.TOP, 0, 0);
		outer.setBackgroundColor(theme.backgroundColor);
		// Must come before setContentView at the end of onCreate, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		outer.addView(AppUtils.createTitleSection(context, theme, title, dialogWidth, usePercent, false, false));
		outer.addView(AppUtils.createSizedLayout(context, 10, 10));

		StringBuilder text = new StringBuilder();
		if (message.length() > 0) {
			text.append(message).append("<br><br>");
		}
		DbHelper helper = new DbHelper(context);
		// A read failure is logged and the dialog still opens with the text built so far; if it
		// happens before the query row is read, svsId stays empty and no Open form button appears.
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			// The same single argument serves both queries below.
			String[] args = new String[] { theme.queryId };
			// Left joins keep the query when the sender or recipient is missing from tbluser,
			// whose name then reads as empty. resolvestatus codes 1 to 5 become labels and any
			// other value shows as stored. A touserid of -1 shows as All.
			Cursor cursor = db.rawQuery("SELECT a.querytitle, a.querydesc, a.querycreatedate, "
					+ "CASE a.resolvestatus WHEN '1' THEN 'Complete' WHEN '2' THEN 'Not started' WHEN '3' THEN 'Marked NA' "
					+ "WHEN '4' THEN 'Missed' WHEN '5' THEN 'In progress' ELSE a.resolvestatus END, "
					+ "b.username, CASE a.touserid WHEN '-1' THEN 'All' ELSE c.username END, a.subjectvisitsurveyid "
					+ "FROM tblquery a LEFT OUTER JOIN tbluser b ON a.fromuserid=b.userid "
					+ "LEFT OUTER JOIN tbluser c ON a.touserid=c.userid WHERE a.queryid=?", args);
			// Only the first matching row is read.
			if (cursor.moveToFirst()) {
				// Each value is escaped before it goes between tags, so markup in a title shows as
				// plain text.
				text.append("<b>").append(Html.escapeHtml(textOf(cursor, 0))).append("</b><br>");
				text.append(Html.escapeHtml(textOf(cursor, 1))).append("<br><br>");
				text.append("From: ").append(Html.escapeHtml(textOf(cursor, 4))).append("<br>");
				text.append("To: ").append(Html.escapeHtml(textOf(cursor, 5))).append("<br>");
				text.append("Created: ").append(Html.escapeHtml(textOf(cursor, 2))).append("<br>");
				text.append("Status: ").append(Html.escapeHtml(textOf(cursor, 3))).append("<br>");
				// Column 6 is empty when the query has no form, and that hides the Open form
				// button below.
				svsId = textOf(cursor, 6);
			}
			cursor.close();
			// Fields come in name order, each shown as "name: old answer".
			cursor = db.rawQuery("SELECT fieldname, oldanswer FROM tblqueryfield WHERE queryid=? ORDER BY fieldname", args);
			if (cursor.moveToFirst()) {
				text.append("<br><b>Fields:</b><br>");
				do {
					text.append(Html.escapeHtml(textOf(cursor, 0))).append(": ").append(Html.escapeHtml(textOf(cursor, 1))).append("<br>");
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.DialogQueryPreview.read: " + e.toString(), context);
			e.printStackTrace();
		}
		helper.close();

		LinearLayout messageRow = AppUtils.createLinearLayout(context, "vert", dialogWidth * usePercent / 100, 0, Gravity.LEFT, 0, 0);
		TextView messageText = new TextView(context);
		messageText.setPadding(10, 25, 10, 25);
		messageText.setTextColor(Color.BLACK);
		messageText.setText(Html.fromHtml("<big>" + text.toString() + "</big>"));
		messageRow.addView(messageText);
		outer.addView(messageRow);

		LinearLayout buttonRow = AppUtils.createLinearLayout(context, "hor", dialogWidth * usePercent / 100, 0, Gravity.CENTER, 0, 0);
		// Without a queried form there is nothing to open.
		if (svsId.length() > 0) {
			// Id 1 makes QueryPreviewClickListener call openForm; the cancel button's id 2 leads
			// to cancelPreview.
			Button openButton = AppUtils.createStyledButton(context, theme, 0, 0, 1, AppUtils.localizeLabel(context, theme, "Open form", 0, "", false), false, true, true);
			openButton.setOnClickListener(new QueryPreviewClickListener(this));
			buttonRow.addView(openButton);
			buttonRow.addView(AppUtils.createSizedLayout(context, 25, 25));
		}
		Button cancelButton = AppUtils.createStyledButton(context, theme, 0, 0, 2, AppUtils.localizeLabel(context, theme, "Cancel", 0, "", false), false, true, true);
		cancelButton.setOnClickListener(new QueryPreviewClickListener(this));
		buttonRow.addView(cancelButton);
		outer.addView(buttonRow);
		outer.addView(AppUtils.createSizedLayout(context, 20, 20));

		ScrollView scroller = new ScrollView(context);
		scroller.addView(outer);
		setContentView(scroller);
	}

	/**
	 * Turns SQL NULL into an empty string, so callers can append the value and test its length
	 * without null checks.
	 */
	private static String textOf(Cursor cursor, int column) {
		String value = cursor.getString(column);
		return value == null ? "" : value;
	}

	/**
	 * Returns true to consume all keys except Back, Home and Call. Back cancels the dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal = true;
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
			returnVal = false;
		}
		return returnVal;
	}
}
