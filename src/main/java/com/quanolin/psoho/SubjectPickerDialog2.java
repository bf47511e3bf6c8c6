/*
 * Builds a scrollable dialog with one button for each subject of the study, read from
 * tblsubjectitem rows with inlist '1' in itr order. Each button gets the next id counting up from
 * 1000, and its display name is stored under that id in subjectNames. SubjectClickListener2 reads
 * that map to report the chosen name through callback. Callers set title, description and
 * dialogWidth before the dialog is shown. If the query throws, the error is toasted and onCreate
 * returns before setContentView, so the dialog is left without content.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;

public class SubjectPickerDialog2 extends Dialog {
		SubjectCallback callback;
		private QueryRecord study;
	    public int dialogWidth = 400;
		public int dialogHeight = 400;
		public String title = "dialog title";
		public String description = "dialog desc";
	    /**
	     * The keys are boxed Integers, so lookups must use Integer keys, not Long or String.
	     */
	    LinkedHashMap subjectNames = new LinkedHashMap(); //keyed by the button id
	
	    private Context context;
	
	    public SubjectPickerDialog2(Context context, String strInitialValue, 
	            SubjectCallback callback, QueryRecord study) {
	        super(context,R.style.ThemeDialogCustom);
	        this.context = context;
	        this.callback = callback;
	        this.study = study;
	    }

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        LinearLayout layoutBase = new LinearLayout(context);
	        layoutBase.setOrientation(LinearLayout.VERTICAL);
	        LayoutParams layoutParamsFW = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        layoutBase.setLayoutParams(layoutParamsFW);
	        layoutBase.setGravity(Gravity.CENTER);
	        // Ninety percent of dialogWidth, e.g. 400 * 9 / 10 = 360 pixels for the default.
	        layoutBase.setMinimumWidth(dialogWidth * 9/10);
			layoutBase.setBackgroundColor(study.dialogBackgroundColor);
			// Must run before setContentView at the end of onCreate, because window features
			// cannot be requested after content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			LinearLayout titleI1 = AppUtils.createTitleSection(context, study, title, dialogWidth, 90, false, false);
			layoutBase.addView(titleI1);

			LinearLayout layoutSizer = AppUtils.createSizedLayout(context,10,10);
			layoutBase.addView(layoutSizer);
			
			// The while block runs exactly once; itemCount goes from 0 to 1 inside it.
			int itemCount = 0;
		 	//insert lb1 line1
			while (itemCount < 1) {
				LinearLayout layoutI1 = new LinearLayout(context);
				layoutI1.setPadding(10, 5, 10, 5);
				layoutI1.setOrientation(LinearLayout.HORIZONTAL);
				LayoutParams layoutParamsF1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutI1.setLayoutParams(layoutParamsF1);			
				TextView lb1 = new TextView(context);
				lb1.setGravity(Gravity.LEFT);
				lb1.setTextColor(study.textColor);
				lb1.setText(Html.fromHtml("<big>" + description + "</big>"));
				layoutI1.addView(lb1);
				layoutBase.addView(layoutI1);
				itemCount++;
			}
			
			//get the list of subjects to display
			DbAdapter dba = new DbAdapter(context);
			// The first subject button gets id 1000 and each later one the next number, so three
			// subjects use 1000, 1001 and 1002.
			int intBtnId = 1000;
	      try {              	 
	   	 	dba.openRead(context);
	   	 	String strSqlX = "SELECT displayname from tblsubjectitem where studyid=" + this.study.studyId + " and inlist='1' order by itr;";
	   	 	Cursor c1 = dba.query(strSqlX);
	   	 	// With no matching rows, moveToFirst returns false and only the title and description
	   	 	// are shown.
	   	 	if (c1.moveToFirst()) {   
		   	 	do {
		   	 		String strDisplayName = c1.getString(0);
			   	 	//insert a button for the subject
					LinearLayout layoutI1 = new LinearLayout(context);
					layoutI1.setPadding(0, 10, 0, 10);
					layoutI1.setOrientation(LinearLayout.VERTICAL);
					LayoutParams layoutParamsF1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutI1.setLayoutParams(layoutParamsF1);	    
					layoutI1.setGravity(Gravity.CENTER);
					Button button = new Button(context);
					// The button id doubles as the subjectNames key, so the click listener can map
					// the pressed view back to its display name.
					button.setId(intBtnId);
					button.setGravity(Gravity.CENTER);
					this.subjectNames.put(intBtnId, strDisplayName);
					String strLabel = "<big>" + strDisplayName + "</big>"; 
					button.setText(Html.fromHtml(strLabel));
				    button.setOnClickListener(new SubjectClickListener2(SubjectPickerDialog2.this));
					button.setWidth(AppUtils.percentOf(this.dialogWidth, 30));
					layoutI1.addView(button);
					layoutBase.addView(layoutI1);
					intBtnId++;
		   	 	} while (c1.moveToNext());
	   	 	}
	   	 	c1.close();
	   	 	dba.close();
	      } catch (Exception e) {
	         // Uses the long toast duration; the early return skips the ScrollView and
	         // setContentView below.
	         Toast.makeText(context, "err000: " + e.toString(), Toast.LENGTH_LONG).show();
	         return;
	      }
	      
	    	// The subject list can be longer than the window, so the base layout is wrapped in a
	    	// ScrollView.
	    	ScrollView sv = new ScrollView(context);
	    	sv.addView(layoutBase);
	        setContentView(sv);
	    }
	   
	 /**
	  * Home, Call and Back return false and count as not handled; every other key returns true and
	  * is consumed without calling super.onKeyDown.
	  */
	 @Override
	    public boolean onKeyDown (int keyCode, KeyEvent event){
	        switch(keyCode){
	            case KeyEvent.KEYCODE_HOME:
	              return false;
	           case KeyEvent.KEYCODE_CALL:
	               return false;
	           case KeyEvent.KEYCODE_BACK:
	                return false;
	        }  
	        return true;
	    }

}
