/*
 * Shows a scrollable list with a No filter button followed by one button per saved filter of the
 * study, ordered by name. Each button's label is stored under its id in itemNames, and
 * NoFilterClickListener reports that label through listener and dismisses the dialog. The layout
 * is built in onCreate from the public size and text fields, so they must be set before show().
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;

public class NoFilterPickerDialog extends Dialog {
	public int width = 400;
	public int height = 400;
	public String title = "dialog title";
	public String description = "dialog desc";
	 /**
	  * Id 1000 maps to "No filter"; saved filters take 1001 upward, so two filters get 1001 and
	  * 1002.
	  */
	 LinkedHashMap itemNames = new LinkedHashMap();
	private Context context;
	NoFilterCallback listener;
	/**
	 * Supplies studyId for the query and the background and text colours.
	 */
	private QueryRecord study;
	public NoFilterPickerDialog(Context context, String title, NoFilterCallback listener, QueryRecord study) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.listener = listener;
		this.study = study;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout rootLayout = new LinearLayout(context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		rootLayout.setGravity(Gravity.CENTER);
		// With the default width of 400, the minimum width is 360.
		rootLayout.setMinimumWidth(this.width*9/10);
		rootLayout.setBackgroundColor(this.study.dialogBackgroundColor);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout titleLayout = AppUtils.createTitleSection(context, this.study, title, this.width, 90, false, false);
		rootLayout.addView(titleLayout);

		rootLayout.addView(AppUtils.createSizedLayout(context,10,10));
		
		// Runs once, adding one row that renders description as HTML inside <big>.
		for (int i=0; i<1; i++){
			LinearLayout row = new LinearLayout(context);
			row.setPadding(10, 5, 10, 5);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			TextView txt = new TextView(context);
			txt.setGravity(Gravity.LEFT);
			txt.setTextColor(this.study.textColor);
			txt.setText(Html.fromHtml("<big>"+this.description+"</big>"));
			row.addView(txt);
			rootLayout.addView(row);
		}
		
		int buttonID = 1000;

		DbAdapter opxlDbHelper = new DbAdapter(context);
		
		try{
			opxlDbHelper.openRead(context);
			// Filter names come from tblandroid4 for this study only, sorted by filtername.
			Cursor opxlCursor = opxlDbHelper.query("SELECT filtername from tblandroid4 where studyid="+this.study.studyId+" order by filtername;");
			
			LinearLayout row = new LinearLayout(context);
			row.setPadding(0, 10, 0, 25);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			row.setGravity(Gravity.CENTER);
			Button btn = new Button(context);
			btn.setId(buttonID);
			btn.setGravity(Gravity.CENTER);
			// The label stored here is the exact string passed to onNoFilterPicked.
			this.itemNames.put(1000,"No filter");
		
			btn.setText(Html.fromHtml("<big>No filter</big>"));
			btn.setOnClickListener(new NoFilterClickListener(this));
			btn.setWidth(AppUtils.percentOf(this.width, 30));
			row.addView(btn);
			rootLayout.addView(row);

			// Numbering continues from 1001 so the fixed No filter entry is never overwritten in
			// itemNames.
			buttonID=1001;

			// An empty cursor leaves only the No filter button.
			if (opxlCursor.moveToFirst()) {
			    do {
			       String filterName = opxlCursor.getString(0);
			       
			       LinearLayout row2 = new LinearLayout(context);
					row2.setPadding(0, 10, 0, 10);
					row2.setOrientation(LinearLayout.VERTICAL);
					row2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					row2.setGravity(Gravity.CENTER);
					Button btn2 = new Button(context);
					btn2.setId(buttonID);
					btn2.setGravity(Gravity.CENTER);
					
					this.itemNames.put(buttonID,filterName);
					
					btn2.setText(Html.fromHtml("<big>"+filterName+"</big>"));
					btn2.setOnClickListener(new NoFilterClickListener(this));
					
					btn2.setWidth(AppUtils.percentOf(this.width, 30));
					row2.addView(btn2);
					rootLayout.addView(row2);
					buttonID++;
					
			    } while (opxlCursor.moveToNext());
			}
			opxlCursor.close();
			opxlDbHelper.close();
		} catch(Exception f){
			// The return skips setContentView, so none of the built rows are shown.
			Toast.makeText(context, "EXCEPTION 000: "+f.toString(), Toast.LENGTH_LONG).show();
			return;
		}

		ScrollView xml = new ScrollView(context);
		xml.addView(rootLayout);
		setContentView(xml);	
	}
	
	// Consumes every key except back, home and call.
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, home and call return false so the dialog's default key handling still gets them.
		if(keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_HOME && keyCode != KeyEvent.KEYCODE_CALL) {
			return true;
		} else {
			return false;
		}
    }
	
}
