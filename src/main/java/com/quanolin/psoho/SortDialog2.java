/*
 * Shows the study's three saved sort levels, read from tblandroid5, as buttons and lets the user
 * change one level at a time. Pressing a level button stores 1, 2 or 3 in sortLevel and opens a
 * column picker. ColumnSelectCallback then stores the chosen name in selectedColumn and opens a
 * direction picker. SortDirectionCallback writes the level's column, type and direction, reports
 * "[RESPAWN]" and dismisses. sortLevel and selectedColumn must both be set, in that order, before
 * the direction callback runs. OK reports "[OK]" without writing.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/* Public class SortDialog2 defines the GUI for choosing the three sort levels */
public class SortDialog2 extends Dialog {
	/**
	 * Height and width default to 400 and are read by onCreate and handed to both pickers, so they
	 * are set before the dialog is first shown.
	 */
	public int height = 400;
	/**
	 * Shown in the header section.
	 */
	public String title = "dialog title";
	/**
	 * Shown in large text under the header.
	 */
	public String description = "dialog desc";
	public int width = 400;
	/**
	 * Stays 0 until a level button is pressed; SortDirectionCallback uses it to build the column
	 * names sort1 to sort3.
	 */
	int sortLevel = 0;
	/**
	 * Display name picked in the column picker; it stays null until ColumnSelectCallback sets it.
	 */
	String selectedColumn;
	/**
	 * Gets "[OK]" from SortOkListener, or "[RESPAWN]" from SortDirectionCallback after a level is
	 * saved.
	 */
	SortDialogListener listener;
	/**
	 * Supplies studyId for the tblandroid5 lookup, the colors and the argument for the pickers'
	 * date string.
	 */
	QueryRecord study;
	Context context;

	public SortDialog2(final Context context, final String paramString,
			final SortDialogListener paramRxListener, final QueryRecord paramStudy) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.listener = paramRxListener;
		this.study = paramStudy;
	}

	/* APPLICATION */final void showColumnPicker() {
		// Opens a column picker sized like this dialog; its answer goes to ColumnSelectCallback,
		// which starts the direction step.
		final SubjectPickerDialog2 ColumnPickerDialog = new SubjectPickerDialog2(this.context, AppUtils.currentDateString(this.study, 0, true, false),
				new ColumnSelectCallback(this), this.study);
		ColumnPickerDialog.dialogWidth = this.width;
		ColumnPickerDialog.dialogHeight = this.height;
		ColumnPickerDialog.title = "Column Select";
		ColumnPickerDialog.description = "Choose which columns to be used for sorting.";
		ColumnPickerDialog.show();
	}

	/* APPLICATION */final void showDirectionPicker() {
		// Opens a direction picker; SortDirectionCallback receives its answer with sortLevel and
		// selectedColumn already set.
		final SortDialog DirectionDialog = new SortDialog(this.context, AppUtils.currentDateString(this.study, 0, true, false),
				new SortDirectionCallback(this), this.study);
		DirectionDialog.dialogWidth = this.width;
		DirectionDialog.dialogHeight = this.height;
		DirectionDialog.title = "Direction Select";
		DirectionDialog.description = "Choose the direction of the sort.";
		DirectionDialog.show();
	}

	/* GUI */@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LinearLayout panelMain = new LinearLayout(this.context);
		panelMain.setOrientation(LinearLayout.VERTICAL);
		panelMain.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		panelMain.setGravity(Gravity.CENTER);
		// The minimum width is nine tenths of width, 360 for the default 400.
		panelMain.setMinimumWidth(this.width * 9 / 10);

		panelMain.setBackgroundColor(this.study.dialogBackgroundColor);
		// requestWindowFeature has to come before setContentView, which is called last.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		panelMain.addView(AppUtils.createTitleSection(this.context, this.study,
				this.title, this.width, 90, false, false));

		panelMain.addView(AppUtils.createSizedLayout(this.context, 10, 10));

		// The loop runs exactly once and adds the description line.
		for (int viewloop = 0; viewloop < 1; viewloop++) {
			final LinearLayout PanelCategory = new LinearLayout(this.context);
			PanelCategory.setPadding(10, 5, 10, 5);
			PanelCategory.setOrientation(LinearLayout.HORIZONTAL);
			PanelCategory.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			final TextView TitleCategory = new TextView(this.context);
			TitleCategory.setGravity(Gravity.LEFT);
			TitleCategory.setTextColor(this.study.textColor);
			TitleCategory.setText(Html.fromHtml("<big>" + this.description
					+ "</big>"));

			PanelCategory.addView(TitleCategory);

			panelMain.addView(PanelCategory);
		}

		// Names and directions start empty, so the buttons still render when no row is found or
		// the query fails.
		String sortString1 = "";
		String sortString2 = "";
		String sortString3 = "";
		String sortDir1 = "";
		String sortDir2 = "";
		String sortDir3 = "";
		String sortDirString1 = "";
		String sortDirString2 = "";
		String sortDirString3 = "";

		// Get sort details from local database...
		final DbAdapter dbhelper = new DbAdapter(this.context);
		Cursor qcursor = null;
		try {
			dbhelper.openRead(this.context);
			// Only the first row matching the study's studyId is used.
			final String sqlstring = "SELECT filter1,filter2,filter3,filter4,sort1,sort2,sort3,sort1type,sort2type,sort3type,sort1dir,sort2dir,sort3dir from tblandroid5 where studyid=" + this.study.studyId;

			qcursor = dbhelper.query(sqlstring);
			if (qcursor.moveToFirst()) {
				// The filter columns 0 to 3 and the type columns 7 to 9 are read but not kept;
				// only the sort names (4 to 6) and the directions (10 to 12) are used.
				qcursor.getString(0);
				qcursor.getString(1);
				qcursor.getString(2);
				qcursor.getString(3);

				sortString1 = qcursor.getString(4);
				sortString2 = qcursor.getString(5);
				sortString3 = qcursor.getString(6);

				qcursor.getString(7);
				qcursor.getString(8);
				qcursor.getString(9);

				sortDir1 = qcursor.getString(10);
				sortDir2 = qcursor.getString(11);
				sortDir3 = qcursor.getString(12);
			} else {
				sortString1 = "";
				sortString2 = "";
				sortString3 = "";

				sortDir1 = "";
				sortDir2 = "";
				sortDir3 = "";
			}
		} catch (Exception localException2) {
			// On failure the error is shown as a toast, and every level keeps its empty default.
			Toast.makeText(this.context, "err000: " + localException2.toString(),
					Toast.LENGTH_LONG).show();
		} finally {
			// The cursor is closed when one was returned, and the adapter is closed in every case.
			if (qcursor != null)
				qcursor.close();
			dbhelper.close();
		}

		// A "DESC" direction adds a small "(Reverse)" marker, so sort1 "Age" with sort1dir "DESC"
		// shows as "1) Age (Reverse)". Any other value, including an empty one, shows the name
		// alone.
		if (sortDir1.equals("DESC"))
			sortDirString1 = sortString1 + " <small>(Reverse)</small>";
		else {
			sortDirString1 = sortString1;
		}

		if (sortDir2.equals("DESC"))
			sortDirString2 = sortString2 + " <small>(Reverse)</small>";
		else {
			sortDirString2 = sortString2;
		}

		if (sortDir3.equals("DESC"))
			sortDirString3 = sortString3 + " <small>(Reverse)</small>";
		else {
			sortDirString3 = sortString3;
		}

		// Level 1 Sort

		// Level 1
		final LinearLayout PanelCategory1 = new LinearLayout(this.context);
		PanelCategory1.setPadding(0, 10, 0, 10);
		PanelCategory1.setOrientation(LinearLayout.VERTICAL);
		PanelCategory1.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		PanelCategory1.setGravity(Gravity.CENTER);

		final Button btnSort1 = new Button(this.context);
		btnSort1.setId(80);
		btnSort1.setGravity(Gravity.CENTER);
		btnSort1.setText(Html.fromHtml("<big>1) " + sortDirString1
				+ "</big><BR><small>Push to change the first level of sorting<small>"));

		btnSort1.setWidth(AppUtils.percentOf(this.width, 30));

		// FirstLevelClickListener sets sortLevel to 1 before opening the column picker; the second
		// and third buttons do the same with 2 and 3.
		btnSort1.setOnClickListener(new FirstLevelClickListener(this));

		PanelCategory1.addView(btnSort1);

		panelMain.addView(PanelCategory1);

		// Level 2
		final LinearLayout PanelCategory2 = new LinearLayout(this.context);
		PanelCategory2.setPadding(0, 10, 0, 10);
		PanelCategory2.setOrientation(LinearLayout.VERTICAL);
		PanelCategory2.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		PanelCategory2.setGravity(Gravity.CENTER);

		final Button btnSort2 = new Button(this.context);
		btnSort2.setId(81);
		btnSort2.setGravity(Gravity.CENTER);
		btnSort2.setText(Html.fromHtml("<big>2) " + sortDirString2
				+ "</big><BR><small>Push to change the second level of sorting<small>"));
		btnSort2.setWidth(AppUtils.percentOf(this.width, 30));

		btnSort2.setOnClickListener(new SecondLevelClickListener(this));

		PanelCategory2.addView(btnSort2);

		panelMain.addView(PanelCategory2);

		// Level 3
		final LinearLayout PanelCategory3 = new LinearLayout(this.context);
		PanelCategory3.setPadding(0, 10, 0, 10);
		PanelCategory3.setOrientation(LinearLayout.VERTICAL);
		PanelCategory3.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		PanelCategory3.setGravity(Gravity.CENTER);

		final Button btnSort3 = new Button(this.context);
		btnSort3.setId(82);
		btnSort3.setGravity(Gravity.CENTER);
		btnSort3.setText(Html.fromHtml("<big>3) " + sortDirString3
				+ "</big><BR><small>Push to change the third level of sorting<small>"));
		btnSort3.setWidth(AppUtils.percentOf(this.width, 30));

		btnSort3.setOnClickListener(new ThirdLevelClickListener(this));

		PanelCategory3.addView(btnSort3);

		panelMain.addView(PanelCategory3);

		// The loop runs exactly once and builds the OK row.
		for (int viewloop = 0; viewloop < 1; viewloop++) {
			final LinearLayout linearlayout = new LinearLayout(this.context);
			linearlayout.setPadding(25, 25, 25, 25);
			linearlayout.setOrientation(LinearLayout.HORIZONTAL);
			linearlayout.setGravity(Gravity.CENTER);
			linearlayout.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			final Button btnOk = new Button(this.context);
			btnOk.setGravity(Gravity.CENTER);
			btnOk.setText("OK");
			btnOk.setWidth(AppUtils.percentOf(this.width, 30));

			// OK only reports "[OK]"; each level was already saved when it was changed.
			btnOk.setOnClickListener(new SortOkListener(this));

			linearlayout.addView(btnOk);
			panelMain.addView(linearlayout);
		}
		setContentView(panelMain);
	}

	/**
	 * Returns false for those three key codes and true for every other key, without calling the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keycode, final KeyEvent event) {

		// Swallow back, home and call keys
		if ((keycode == 4) || (keycode == 3) || (keycode == 5))
			return false;
		return true;
	}
}
