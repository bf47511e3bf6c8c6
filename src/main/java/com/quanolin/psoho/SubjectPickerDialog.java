/*
 * Shows a scrollable list of a study's subject items from tblsubjectitem, ordered by itr, with a
 * Cancel button at the bottom. Each item button's id keys both its display name in itemNames and
 * its category in itemCategories, which SubjectClickListener combines into the string sent to
 * listener. Cancel sends "[CANCEL]" through CancelClickListener3. The layout is built in onCreate
 * from the public size and text fields, so they must be set before show().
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

public class SubjectPickerDialog extends Dialog {
	public int width = 400;
	public int height = 400;
	public String title = "dialog title";
	public String description = "dialog desc";
	 LinkedHashMap itemNames = new LinkedHashMap();
	/**
	 * Holds the filterusingdistinctcategory value per button id, read back by
	 * SubjectClickListener.
	 */
	LinkedHashMap itemCategories = new LinkedHashMap();
	private Context context;
	SubjectPickListener listener;
	/**
	 * Supplies studyId for the query and the dialog's colours.
	 */
	private QueryRecord study;
	public SubjectPickerDialog(Context context, String title, SubjectPickListener listener, QueryRecord study) {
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
		rootLayout.setMinimumWidth(this.width*9/10);
		rootLayout.setBackgroundColor(study.dialogBackgroundColor);
		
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
		
		// Item buttons are numbered from 1000 in itr order, so the third item gets 1002.
		int buttonID = 1000;

		DbAdapter opxlDbHelper = new DbAdapter(context);	
		try{
			opxlDbHelper.openRead(context);
			Cursor opxlCursor = opxlDbHelper.query("SELECT displayname, filterusingdistinctcategory from tblsubjectitem where studyid='"+this.study.studyId+"' order by itr;");
			// An empty result for this study leaves only the description and Cancel rows.
			if (opxlCursor.moveToFirst()) {
			    do {
			       String itemName = opxlCursor.getString(0);
			       String itemCategory = opxlCursor.getString(1);
			       
			       LinearLayout row = new LinearLayout(context);
					row.setPadding(0, 10, 0, 10);
					row.setOrientation(LinearLayout.VERTICAL);
					row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					row.setGravity(Gravity.CENTER);
					Button btn = new Button(context);
					btn.setId(buttonID);
					btn.setGravity(Gravity.CENTER);
					
					this.itemNames.put(buttonID,itemName);
					// Both maps are filled under the same id so that a click can recover name and
					// category together.
					itemCategories.put(buttonID, itemCategory);
					
					btn.setText(Html.fromHtml("<big>"+itemName+"</big>"));
					btn.setOnClickListener(new SubjectClickListener(this));
					
					btn.setWidth(AppUtils.percentOf(this.width, 30));
					row.addView(btn);
					rootLayout.addView(row);
					buttonID++;
					
			    } while (opxlCursor.moveToNext());
			}
			opxlCursor.close();
			opxlDbHelper.close();
		} catch(Exception f){
			// On any failure the rows built so far are kept and the Cancel button is still added.
			Toast.makeText(context, "EXCEPTION 000: "+f.toString(), Toast.LENGTH_LONG).show();
		}

		// Runs once, adding the Cancel row after the item list whether or not the query succeeded.
		for (int i=0; i<1; i++){
			LinearLayout row = new LinearLayout(context);
			row.setPadding(25, 25, 25, 25);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER);
			row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			Button btn = new Button(context);
			btn.setText(Html.fromHtml("Cancel"));
			btn.setGravity(Gravity.CENTER);
			btn.setWidth(AppUtils.percentOf(this.width, 30));
			
			btn.setOnClickListener(new CancelClickListener3(this));
			// Id 84 lies below the 1000 range of item buttons, so it never collides with an entry
			// in itemNames.
			btn.setId(84);
			row.addView(btn);
			rootLayout.addView(row);
		}
		
		// Unlike the two filter dialogs, setContentView is reached even after a query failure.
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
