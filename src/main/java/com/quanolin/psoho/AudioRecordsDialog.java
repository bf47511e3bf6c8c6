/*
 * Shows the audio recordings stored for one survey page of a subject visit as a scrolling list.
 * Each recording with both times set and at least five seconds long gets a row with a play button,
 * its start and end times, its length and a delete button. Rows come from tblsurveymedia, and each
 * play button's id is the key for its filename in audioFileNames. PlaybackClickListener reads that
 * map and the visit's ids to build the file path and hands it to the ResultListener. Close reports
 * "[OK]", and a confirmed delete reports "[RELOAD]" through ConfirmDeleteListener, which finds the
 * file by selectedIndex.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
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
import android.widget.Toast;

import java.util.Date;
import java.util.LinkedHashMap;

public class AudioRecordsDialog extends Dialog {

	Context context;
	/**
	 * The layout is sized from this pixel width: the content takes 90 percent of it and the close
	 * button 15 percent. Set it, like title and description, before the dialog is first shown,
	 * because onCreate reads these fields.
	 */
	public int dialogWidth = 400;
	public int dialogHeight = 400;
	public String title = "dialog title";
	public String description = "dialog desc";
	/**
	 * Maps play button ids (1000, 1001, ...) to recording filenames in row order; rows hidden as
	 * too short still get an entry.
	 */
	public LinkedHashMap audioFileNames = new LinkedHashMap();
	/**
	 * The audioFileNames key of the record picked for deletion, written by deleteItem and read by
	 * ConfirmDeleteListener.
	 */
	int selectedIndex = 0;
	/**
	 * Supplies the colors, the page and visit ids used in the query, the title section and the
	 * file path.
	 */
	public QueryRecord visitInfo;
	ResultListener callback;

	/**
	 * The listener receives a file path to play, "[OK]" on close or "[RELOAD]" after a delete.
	 */
	public AudioRecordsDialog(Context context, String theme, ResultListener listener, QueryRecord vi) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.visitInfo = vi;
		callback = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logMessage(1, "STARTING: onCreate", context);
		try {
			LinearLayout dialogContent = new LinearLayout(context);
			dialogContent.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams theparams = new LinearLayout.LayoutParams(dialogWidth * 90 / 100, LinearLayout.LayoutParams.WRAP_CONTENT);
			dialogContent.setLayoutParams(theparams);
			dialogContent.setBackgroundColor(visitInfo.backgroundColor);
			dialogContent.setGravity(Gravity.LEFT);
			// This has to come before setContentView, which is reached only at the end of this
			// method. If any earlier step throws, the exception is logged and the dialog shows no
			// content.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout titlesection = AppUtils.createTitleSection(context, visitInfo, title, dialogWidth, 90, false, false);
				dialogContent.addView(titlesection);
			dialogContent.addView(AppUtils.createSizedLayout(context, 10, 10));
			LinearLayout layout2 = new LinearLayout(context);
				layout2.setPadding(35, 5, 10, 5);
				layout2.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams p9 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layout2.setLayoutParams(p9);
				TextView desc = new TextView(context);
					desc.setGravity(Gravity.LEFT);
					desc.setTextColor(visitInfo.textColor);
					desc.setText(Html.fromHtml("<big>" + description + "</big>"));
					layout2.addView(desc);
				dialogContent.addView(layout2);
			dialogContent.addView(AppUtils.createSizedLayout(context, 15, 15));
			// play buttons take ids from 1000, delete buttons from 2000
			int index = 1000;
			int deleteindex = 2000;
			// Opened for reading only, and closed together with the cursor once every row has been
			// turned into views.
			final DbAdapter db1 = new DbAdapter(context); db1.openRead(context);
			// Single quotes in pageIndex and subjectVisitSurveyId are doubled before going into
			// the SQL literal.
			// Rows come back ordered by start time.
			Cursor theresult1 = db1.query(
					"SELECT mediaid,filename,starttime,endtime from tblsurveymedia where pageindex='"
							+ String.valueOf(visitInfo.pageIndex).replace("'", "''") + "' and subjectvisitsurveyid='"
							+ String.valueOf(visitInfo.subjectVisitSurveyId).replace("'", "''")
							+ "' order by starttime;");
			int maxwidth = 120;
			if (theresult1.moveToFirst()) {
				do {
					theresult1.getString(0);
					String filename = theresult1.getString(1);
					String starttime = theresult1.getString(2);
					String endtime = theresult1.getString(3);
					// Rows missing a start or end time get no row and use up no button id.
					if ((starttime.length() > 0) && (endtime.length() > 0)) {
						int minlength = 5;
						boolean tooshort = false;
						LinearLayout recordbox = AppUtils.createLinearLayout(context, "hor", 0, 0, Gravity.LEFT,0,0);
						recordbox.setPadding(50, 0, 0, 0);
						LinearLayout buttoncol = AppUtils.createLinearLayout(context,"vert",maxwidth,0,Gravity.CENTER,0,0);
						buttoncol.addView(AppUtils.createSizedLayout(context, 10, 10));
						audioFileNames.put(index, filename);
						// index++ gives this row the id 1000+n, while the delete button below gets
						// 2000+n, so the two ids of a row differ by exactly 1000.
						Button playbutton = AppUtils.createStyledButton(context, null, maxwidth, 60, index++, "", true, true, true);
						playbutton.setOnClickListener(new PlaybackClickListener(this));
						playbutton.setBackgroundResource(R.drawable.audiorecord_playback);
						buttoncol.addView(playbutton);
						recordbox.addView(buttoncol);
						recordbox.addView(AppUtils.createSizedLayout(context, 25, 25));
						LinearLayout detailscol = AppUtils.createLinearLayout(context, "vert", 0, 0, Gravity.CENTER,0,0);
						String smartstart = AppUtils.formatDisplayDateTime(starttime, false, true, false);
						String smartend = AppUtils.formatDisplayDateTime(endtime, true, true, false);
						String combined = smartstart + "&nbsp;&nbsp;&nbsp;to&nbsp;&nbsp;&nbsp;" + smartend;
						TextView timedisplay = new TextView(context);
						timedisplay.setText(Html.fromHtml("<b>" + combined + "</b>"));
						detailscol.addView(timedisplay);
						// Length is end minus start in whole seconds, plus one, then split into
						// hours, minutes and seconds with zero parts left out. For 3725 seconds:
						// seconds is 5, minutes 62 wraps to 2 and hours is 1, giving "1 hour 2 min
						// 5 sec". Hours past a day wrap modulo 24.
						if (AppUtils.isValidDateString(starttime) && AppUtils.isValidDateString(endtime)) {
							StringBuilder str1 = new StringBuilder();
							try {
								Date date1 = AppUtils.parseDate(context, starttime);
								Date date2 = AppUtils.parseDate(context, endtime);
								long length = (date2.getTime() - date1.getTime()) / 1000;
								length = length + 1;
								// A length under minlength marks the row too short; for example, a
								// start of 10:00:00 and an end of 10:00:03 give 3+1 = 4 seconds.
								if (length < minlength) { tooshort = true; }
								long seconds = length;
								long minutes = 0;
								long hours = 0;
								if (length >= 60) { seconds = length % 60; }
								minutes = length / 60;
								hours = minutes / 60;
								if (minutes >= 60) { minutes = minutes % 60; }
								if (hours >= 24) { hours = hours % 24; }
								if (hours > 0) { if (hours == 1) { str1.append("1 hour" ); } else { str1.append(hours + " hours"); } }
								if (minutes > 0) { str1.append(" " + minutes + " min"); }
								if (seconds > 0) { str1.append(" " + seconds + " sec"); }
							} catch (Exception ev) { AppUtils.logMessage(3, "extime: " + ev.toString(), context); str1.append(ev.toString()); }
							// If parsing throws, the exception text is shown as the length and
							// tooshort stays false, so the row is still displayed.
							TextView durationdisplay = new TextView(context);
							durationdisplay.setText(Html.fromHtml("Length: " + str1.toString().trim()));
							detailscol.addView(durationdisplay);
						}
						recordbox.addView(detailscol);
						recordbox.addView(AppUtils.createSizedLayout(context, 25, 25));
						LinearLayout deletecol = AppUtils.createLinearLayout(context, "vert", maxwidth, 0, Gravity.CENTER,0,0);
						deletecol.addView(AppUtils.createSizedLayout(context, 10, 10));
						Button deletebutton = AppUtils.createStyledButton(context, null, maxwidth, 60, deleteindex++, "", true, true, true);
						deletebutton.setOnClickListener(new PlaybackClickListener(this));
						deletebutton.setBackgroundResource(R.drawable.audiorecord_delete);
						deletecol.addView(deletebutton);
						recordbox.addView(deletecol);
						// Rows that are too short are built in full but never added, so their ids
						// stay in audioFileNames with no button on screen.
						if (tooshort == false) {
							dialogContent.addView(recordbox);
							dialogContent.addView(AppUtils.createSizedLayout(context, 25, 25));
						}
					}
				} while (theresult1.moveToNext());
			}
			theresult1.close();
			db1.close();
			dialogContent.addView(AppUtils.createSizedLayout(context, 15, 15));
			LinearLayout layoutbottom = new LinearLayout(context);
			layoutbottom.setPadding(100, 10, 0, 10);
			layoutbottom.setOrientation(LinearLayout.HORIZONTAL);
			layoutbottom.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams p8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutbottom.setLayoutParams(p8);
			Button closebutton = new Button(context);
				closebutton.setGravity(Gravity.CENTER);
				closebutton.setText(AppUtils.formatHtml("Close", AppUtils.formatFlag, AppUtils.debugEnabled, true));
				closebutton.setTextColor(Color.BLUE);
				closebutton.setWidth(AppUtils.percentOf(dialogWidth, 15));
				closebutton.setOnClickListener(new CloseClickListener(this));
				layoutbottom.addView(closebutton);
			dialogContent.addView(layoutbottom);
			dialogContent.addView(AppUtils.createSizedLayout(context, 50, 50));
			// The ScrollView lets a long list of recordings fit on the screen.
			ScrollView sv11 = new ScrollView(this.context);
			sv11.addView(dialogContent);
			this.setContentView(sv11);
		} catch (Exception ev) {
			AppUtils.logMessage(3, "EXCEPTION: " + ev.toString(), context);
			ev.printStackTrace();
		}
	}

	/**
	 * Opens a one-button ChoiceDialog sized and themed like this dialog, with confirmation going
	 * to ConfirmDeleteListener. That listener deletes the file for the record in selectedIndex, so
	 * selectedIndex must be set before this is called.
	 */
	private void confirmDelete() {
		AppUtils.logMessage(3, "STARTING: StartDialogConfirmDelete", context);
		try {
			LinkedHashMap smartbuttons = new LinkedHashMap();
			smartbuttons.put(1, "Yes, Confirm Delete");
			LinkedHashMap tags = new LinkedHashMap();
			String imagestr = AppUtils.currentDateString(visitInfo, 0, true, false);
			final ChoiceDialog mydiag = new ChoiceDialog(context, imagestr, new ConfirmDeleteListener(this), smartbuttons, false, tags);
			mydiag.dialogWidth = dialogWidth;
			mydiag.dialogHeight = dialogHeight;
			mydiag.title = "Confirm Delete Audio Record File";
			mydiag.description = "If deleted, audio file cannot be recovered.";
			mydiag.theme = visitInfo;
			mydiag.showClose = true;
			mydiag.show();
		} catch (Exception ev) { AppUtils.logMessage(3, "EXCEPTION: " + ev.toString(), context); ev.printStackTrace(); }
	}

	/**
	 * Maps a delete button id to the matching play button key, for example 2003 - 1000 = 1003, and
	 * stores it in selectedIndex. Beyond that it only shows a toast saying deleting audio is not
	 * allowed, leaving files and rows untouched.
	 */
	final void deleteItem(int result) {
		AppUtils.logMessage(3, "STARTING: DeleteListener", context);
		int deleteindex = result - 1000;
		try {
			selectedIndex = deleteindex;
			Toast.makeText(context, "Protocol does not allow deleting audio", Toast.LENGTH_SHORT).show();
		} catch (Exception ev) { AppUtils.logMessage(3, "EXCEPTION: " + ev.toString(), context); ev.printStackTrace(); }
	}

	@Override
	public void onAttachedToWindow() { super.onAttachedToWindow(); }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)
				|| (keyCode == KeyEvent.KEYCODE_CALL)) {
			return false;
		} else { return true; }
	}

}
