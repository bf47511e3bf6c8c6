/*
 * Shows a scrollable dialog with a title, a description and two buttons, Ascending and Descending.
 * Each button's listener reports "[ASC]" or "[DESC]" through callback and then dismisses the
 * dialog. Callers set title, description and dialogWidth before the dialog is shown, because
 * onCreate reads them once to build the views in code. No choice is reported until one of the
 * buttons is pressed.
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
import android.widget.ScrollView;
import android.widget.TextView;

public class SortDialog extends Dialog {
		/**
		 * Called directly by AscendingClickListener and DescendingClickListener just before they
		 * dismiss the dialog.
		 */
		SortCallback callback;
		/**
		 * Source of the dialog background and text colors.
		 */
		private QueryRecord study;
	    public int dialogWidth = 400;
		public int dialogHeight = 400;
		public String title = "dialog title";
		public String description = "dialog desc";
	
	    private Context context;
	
	    /**
	     * Applies the custom dialog theme and keeps the context, callback and study for onCreate.
	     */
	    public SortDialog(Context context, String strInitialValue, 
	            SortCallback callback, QueryRecord study) {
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
			// Must come before setContentView at the end of onCreate, because window features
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
				// description is parsed as HTML, so markup in it is rendered.
				lb1.setText(Html.fromHtml("<big>" + description + "</big>"));
				layoutI1.addView(lb1);
				layoutBase.addView(layoutI1);
				itemCount++;
			}
			
			//insert button
			LinearLayout layoutI1 = new LinearLayout(context);
			layoutI1.setPadding(0, 10, 0, 10);
			layoutI1.setOrientation(LinearLayout.VERTICAL);
			LayoutParams layoutParamsF1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutI1.setLayoutParams(layoutParamsF1);	    
			layoutI1.setGravity(Gravity.CENTER);
			Button button = new Button(context);
			// Both buttons get id 80; their listeners are attached directly, so neither button is
			// looked up by id.
			button.setId(80);
			button.setGravity(Gravity.CENTER);
			String strLabel = "<big>Ascending</big><BR><small>A-Z, 1-10, 1/1/1900 - 1/1/2000<small>"; 
			button.setText(Html.fromHtml(strLabel));
			button.setWidth(AppUtils.percentOf(this.dialogWidth, 30));
			// The ascending listener reports "[ASC]" and dismisses; the descending button below
			// does the same with "[DESC]".
			button.setOnClickListener(new AscendingClickListener(SortDialog.this));
			layoutI1.addView(button);
			layoutBase.addView(layoutI1);
			
			//insert button
			LinearLayout layoutI2 = new LinearLayout(context);
			layoutI2.setPadding(0, 10, 0, 10);
			layoutI2.setOrientation(LinearLayout.VERTICAL);
			LayoutParams layoutParamsF2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutI2.setLayoutParams(layoutParamsF2);	    
			layoutI2.setGravity(Gravity.CENTER);
			Button button2 = new Button(context);
			button2.setId(80);
			button2.setGravity(Gravity.CENTER);
			strLabel = "<big>Descending</big><BR><small>Z-A, 10-1, 1/1/2000 - 1/1/1900<small>"; 
			button2.setText(Html.fromHtml(strLabel));
			button2.setWidth(AppUtils.percentOf(this.dialogWidth, 30));
			button2.setOnClickListener(new DescendingClickListener(SortDialog.this));
			layoutI2.addView(button2);
			layoutBase.addView(layoutI2);
			
	    	// Wrapping the layout in a ScrollView lets the content scroll when it is taller than
	    	// the window.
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
