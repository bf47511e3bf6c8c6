/*
 * Shows a settings menu with a header, the description as HTML, Filters, Sorting and Columns
 * buttons, and an OK button. Filters and Sorting open FilterDialog and SortDialog2 through
 * FiltersListener and SortingListener. Their result listeners reopen the same child dialog when it
 * answers "[RESPAWN]" and otherwise call refresh. OK reports "[OK]" through SettingsOkListener and
 * dismisses. width and height are copied to each child dialog, so callers set them before show().
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class SettingsDialog extends Dialog {

	public int width = 400;
	/**
	 * Not used by this dialog's own layout; it is only copied to the FilterDialog and SortDialog2
	 * it opens.
	 */
	public int height = 400;
	public String title = "dialog title";
	/**
	 * Wrapped in big tags and rendered as HTML in onCreate, so tags in it take effect.
	 */
	public String description = "dialog desc";

	private Context context;
	SettingsCallback callback;
	public QueryRecord theme;

	public SettingsDialog(Context context, String name, SettingsCallback callback, QueryRecord theme) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.callback=callback;
		this.theme = theme;
	}

	/**
	 * FilterResultListener and SortResultListener call this for any answer other than "[RESPAWN]".
	 * With no body, those answers leave this dialog as it is.
	 */
	final void refresh() {
		//intentionally empty
	}
	/**
	 * Builds a fresh SortDialog2 on every call, passing
	 * AppUtils.currentDateString(theme,0,true,false) as its second argument. Its
	 * SortResultListener calls back here on "[RESPAWN]", so each respawn repeats this method.
	 */
	final void showSortDialog() {
		//call sort dialog
		SortDialog2 dialogCustom = new SortDialog2(context,AppUtils.currentDateString(theme,0,true,false),new SortResultListener(this),this.theme);
		dialogCustom.width = width;
		dialogCustom.height = height;
		dialogCustom.title = "Change Sorting";
		dialogCustom.description = "Set up to 3 levels of sorting";
		dialogCustom.show();
	}
	/**
	 * Same pattern as showSortDialog, but with FilterDialog and a FilterResultListener that calls
	 * back here on "[RESPAWN]".
	 */
	final void showFilterDialog() {
		//call filter dialog
		FilterDialog dialogCustom = new FilterDialog(context,AppUtils.currentDateString(theme,0,true,false),new FilterResultListener(this),this.theme);
		dialogCustom.width = width;
		dialogCustom.height = height;
		dialogCustom.title = "Change Filters";
		dialogCustom.description = "Activate up to 4 filters";
		dialogCustom.show();
	}

	/**
	 * The header always uses 90 percent here, whatever theme.portrait is, and no options map is
	 * consulted for the background.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(params);
		linearLayout.setGravity(Gravity.CENTER);
		// Minimum width is 90% of width, as is the header, so 400 gives 360. enabled is not
		// consulted.
		linearLayout.setMinimumWidth(width*9/10);
		linearLayout.setBackgroundColor(theme.backgroundColor); //background

		//
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//header section
		LinearLayout linearLayoutHeader= AppUtils.createTitleSection(context, theme,title,width, 90, false, false);
		linearLayout.addView(linearLayoutHeader);

		//spacing
		linearLayout.addView(AppUtils.createSizedLayout(context, 10,10));

		//description
		for (int rowCnt = 0; rowCnt < 1; rowCnt++) {
			//description
			LinearLayout descLayout = new LinearLayout(context);
			descLayout.setPadding(10, 5, 10, 5);
			descLayout.setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams lineLayoutDescription = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descLayout.setLayoutParams(lineLayoutDescription);
			TextView descView = new TextView(context);
			descView.setGravity(Gravity.LEFT);
			descView.setTextColor(theme.textColor);
			descView.setText(Html.fromHtml("<big>"+description+"</big>"));
			descLayout.addView(descView);
			linearLayout.addView(descLayout);
		}

		//filter button
		LinearLayout filterLayout = new LinearLayout(context);
		filterLayout.setPadding(0, 10, 0, 10);
		filterLayout.setOrientation(LinearLayout.VERTICAL);
		filterLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		filterLayout.setGravity(Gravity.CENTER); 
		Button filterButton = new Button(context);
		// Ids 80, 81 and 82 tell the Filters, Sorting and Columns buttons apart.
		filterButton.setId(80);
		filterButton.setGravity(Gravity.CENTER);
		filterButton.setText(Html.fromHtml("<big>Filters</big><BR><small>Filters to view a subset of the full list<small>"));
		// All four buttons take their width from AppUtils.percentOf(width, 30), so they line up.
		filterButton.setWidth(AppUtils.percentOf(width, 30));
		filterButton.setOnClickListener(new FiltersListener(this)); 
		filterLayout.addView(filterButton);
		linearLayout.addView(filterLayout);


		//sort button
		LinearLayout refreshLayout = new LinearLayout(context);
		refreshLayout.setPadding(0, 10, 0, 10);
		refreshLayout.setOrientation(LinearLayout.VERTICAL);
		refreshLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		refreshLayout.setGravity(Gravity.CENTER);
		Button sortButton = new Button(context);
		sortButton.setId(81);
		sortButton.setGravity(Gravity.CENTER);
		sortButton.setText(Html.fromHtml("<big>Sorting</big><BR><small>Customize the sort order of the list<small>"));
		sortButton.setWidth(AppUtils.percentOf(width, 30));
		sortButton.setOnClickListener(new SortingListener(this)); 
		refreshLayout.addView(sortButton);
		linearLayout.addView(refreshLayout);

		//fields button
		LinearLayout fieldsLayout = new LinearLayout(context);
		fieldsLayout.setPadding(0, 10, 0, 10);
		fieldsLayout.setOrientation(LinearLayout.VERTICAL);
		fieldsLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		fieldsLayout.setGravity(Gravity.CENTER);
		Button fieldsButton = new Button(context);
		fieldsButton.setId(82);
		fieldsButton.setGravity(Gravity.CENTER);
		fieldsButton.setText(Html.fromHtml("<big>Columns</big><BR><small>Choose which columns to show in the display<small>"));
		fieldsButton.setWidth(AppUtils.percentOf(width, 30));
		fieldsButton.setOnClickListener(new ColumnsListener(this)); 
		fieldsLayout.addView(fieldsButton);
		linearLayout.addView(fieldsLayout);

		//buttons
		for (int rowCnt = 0; rowCnt < 1; rowCnt++) {
			LinearLayout linearLayoutButton = new LinearLayout(context);
			linearLayoutButton.setPadding(25,25,25,25);
			linearLayoutButton.setOrientation(LinearLayout.HORIZONTAL);
			linearLayoutButton.setGravity(Gravity.CENTER);
			LayoutParams lineLayoutparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			linearLayoutButton.setLayoutParams(lineLayoutparams);
			Button okButton = new Button(context);
			okButton.setGravity(Gravity.CENTER);
			okButton.setText("OK");
			okButton.setWidth(AppUtils.percentOf(width, 30));
			okButton.setOnClickListener(new SettingsOkListener(this)); 
			linearLayoutButton.addView(okButton); //OK
			linearLayout.addView(linearLayoutButton);
		}

		// The layout is set directly, without the ScrollView used by CameraDialog and
		// MessageDialog.
		setContentView(linearLayout);
	}
	/**
	 * Returns true for every key except back, home and call, which return false. super.onKeyDown
	 * is never called.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal = true;
		if(keyCode==KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_HOME||keyCode==KeyEvent.KEYCODE_CALL){ 
			returnVal = false;
		}
		return returnVal;
	}
}
