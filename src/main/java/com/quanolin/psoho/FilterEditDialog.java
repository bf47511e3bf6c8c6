/*
 * Builds a dialog in code for adding or editing one tblandroid4 filter row. It shows a
 * description, an operator button, a criteria field and a friendly-name field, plus OK and Cancel,
 * and Delete in edit mode. Callers set the public fields (title, description, fieldName,
 * operatorMode, criteriaValue, friendlyName, editMode, filterId) before the dialog is shown,
 * because onCreate reads them once to fill the views. The helper listeners receive this dialog,
 * reach its views through the fixed ids 80, 1000 and 2000 and read or change its fields directly.
 * The save, cancel and delete listeners report through listener and then dismiss.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class FilterEditDialog extends Dialog {
		/**
		 * Called by the save, cancel and delete listeners just before they dismiss the dialog.
		 */
		FilterCallback listener;
		/**
		 * Supplies the background and text colors here and the studyId that the save listener puts
		 * into its SQL.
		 */
		QueryRecord study;
	    /**
	     * Width in pixels that sizes the base layout, the two text fields and the buttons.
	     */
	    public int dialogWidth = 400;
		public int dialogHeight = 400;
		public String title = "dialog title";
		public String description = "dialog desc";
	    public String friendlyName = "";
		public String fieldName = "";
		public int operatorMode = 0;   //0=isEqualTo, 1=contains, 2=isNotEqualTo, 3=doesNotContain
		public String criteriaValue = "";
		public int editMode = 0; // 0=add, 1=edit
		/**
		 * Primary key _id of the row that the edit-mode update and the Delete button act on.
		 */
		public int filterId = 0;
	
	    /**
	     * Kept so the listeners can open database adapters and show toasts with it.
	     */
	    Context context;
	
	    /**
	     * Applies the custom dialog theme and keeps the context, listener and study; every public
	     * field keeps its default until the caller changes it.
	     */
	    public FilterEditDialog(Context context, String strInitialValue, FilterCallback listener, QueryRecord study) {
	        super(context,R.style.ThemeDialogCustom);
	        this.context = context;
	        this.listener = listener;
	        this.study = study;
	    }

	    /**
	     * Builds every view in code from the public fields as they stand at creation; changing
	     * those fields later does not update the views.
	     */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Keeps the soft keyboard hidden when the dialog opens, even though the dialog holds
	        // two text fields.
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	        LinearLayout layoutBase = new LinearLayout(context);
	        layoutBase.setOrientation(LinearLayout.VERTICAL);
	        LayoutParams layoutParamsFW = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        layoutBase.setLayoutParams(layoutParamsFW);
	        layoutBase.setGravity(Gravity.LEFT);
	        // Ninety percent of dialogWidth; integer math multiplies first, so the default 400
	        // gives 400 * 9 = 3600, then 3600 / 10 = 360.
	        layoutBase.setMinimumWidth(dialogWidth * 9/10);
			layoutBase.setBackgroundColor(study.dialogBackgroundColor);
			// Must run before setContentView at the end of onCreate, because Android refuses
			// window feature requests once content has been set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			LinearLayout titleI1 = AppUtils.createTitleSection(context, study, title, dialogWidth, 90, false, false);
			layoutBase.addView(titleI1);

			//make some space
			LinearLayout layoutSizer = AppUtils.createSizedLayout(context,10,10);
			layoutBase.addView(layoutSizer);
			
			// Each while block below runs exactly once, since itemCount starts at 0 and is raised
			// to 1 inside; the blocks only scope their local views.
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
				// description is parsed as HTML, so any markup in it is rendered rather than shown
				// as text.
				lb1.setText(Html.fromHtml("<big>" + description + "</big>"));
				layoutI1.addView(lb1);
				layoutBase.addView(layoutI1);
				itemCount++;
			}
		
		 	//insert lb1 line2
			itemCount = 0;
			while (itemCount < 1) {
				LinearLayout layoutI1 = new LinearLayout(context);
				layoutI1.setPadding(10, 5, 10, 5);
				layoutI1.setOrientation(LinearLayout.HORIZONTAL);
				LayoutParams layoutParamsF1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutI1.setLayoutParams(layoutParamsF1);			
				TextView lb1 = new TextView(context);
				lb1.setGravity(Gravity.LEFT);
				lb1.setTextColor(study.textColor);
				lb1.setText(Html.fromHtml("<big>Step 2: Choose the operator</big>"));
				layoutI1.addView(lb1);
				layoutBase.addView(layoutI1);
				itemCount++;
			}
			
		 	//insert operator line
			LinearLayout layoutI1 = new LinearLayout(context);
			layoutI1.setPadding(40, 10, 0, 10);
			layoutI1.setOrientation(LinearLayout.VERTICAL);
			LayoutParams layoutParamsF1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutI1.setLayoutParams(layoutParamsF1);	    
			layoutI1.setGravity(Gravity.CENTER);
			Button button = new Button(context);
			// Id 80 lets OperatorClickListener find this button again and relabel it.
			button.setId(80);
			button.setGravity(Gravity.CENTER);
			String strOperator = "";
			// The label follows the operatorMode the caller set; a value outside 0 to 3 leaves
			// strOperator empty, so the button shows no text.
			if (this.operatorMode == 0) {
				strOperator = "<big>Is Equal To</big><BR><small>Push to change the operator<small>";
			} else if (this.operatorMode == 1) {
				strOperator = "<big>Contains</big><BR><small>Push to change the operator<small>";
			} else if (this.operatorMode == 2) {
				strOperator = "<big>Is Not Equal To</big><BR><small>Push to change the operator<small>";
			} else if (this.operatorMode == 3) {
				strOperator = "<big>Does Not Contain</big><BR><small>Push to change the operator<small>";
			}
			button.setText(Html.fromHtml(strOperator));
			button.setWidth(AppUtils.percentOf(this.dialogWidth, 30));
		    // Each press moves operatorMode on to the next operator and relabels this button.
		    button.setOnClickListener(new OperatorClickListener(FilterEditDialog.this));
			layoutI1.addView(button);
			layoutBase.addView(layoutI1);
			
		 	//insert lb1 line3
			itemCount = 0;
			while (itemCount < 1) {
				LinearLayout layoutI1b = new LinearLayout(context);
				layoutI1b.setPadding(10, 5, 10, 5);
				layoutI1b.setOrientation(LinearLayout.HORIZONTAL);
				LayoutParams layoutParamsF1b = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutI1b.setLayoutParams(layoutParamsF1b);			
				TextView lb1b = new TextView(context);
				lb1b.setGravity(Gravity.LEFT);
				lb1b.setTextColor(study.textColor);
				lb1b.setText(Html.fromHtml("<big>Step 3: Type the criteria value</big>"));
				layoutI1b.addView(lb1b);
				layoutBase.addView(layoutI1b);
				itemCount++;
			}
			
	    	//create data for the dialog
			InputFilter[] filterArray = new InputFilter[1];
			// Limits input to 100 characters; the same filter array is given to both text fields.
			filterArray[0] = new InputFilter.LengthFilter(100);
			
			//insert a standard edit text control for a line
			EditText et1 = new EditText(context);
			itemCount = 0;
			while (itemCount < 1) {
				LinearLayout layoutI1b = new LinearLayout(context);
				layoutI1b.setGravity(Gravity.LEFT);
				layoutI1b.setPadding(10, 0, 10, 0);
				layoutI1b.setOrientation(LinearLayout.VERTICAL);
				// The field is 80 percent of dialogWidth, e.g. 400 * 8 = 3200, then 3200 / 10 =
				// 320 pixels.
				LayoutParams layoutParamsF1b = new LayoutParams((int)dialogWidth * 8/10, LayoutParams.WRAP_CONTENT);
				layoutI1b.setLayoutParams(layoutParamsF1b);
				
                et1.setGravity(Gravity.LEFT);
                // Id 1000 is how SaveClickListener reads the criteria value.
                et1.setId(1000);
                et1.setBackgroundColor(Color.WHITE);
                et1.setTextColor(Color.BLUE);
                et1.setFilters(filterArray);
                et1.setSingleLine();    
				// The text is set before the watcher is attached, so filling in the stored
				// criteria does not overwrite the friendly-name field.
				et1.setText(criteriaValue);
				// From here on, each edit of the criteria rewrites field 2000 with the field name,
				// the operator wording and the typed text.
				et1.addTextChangedListener(new FilterTextWatcher(FilterEditDialog.this, et1));
				layoutI1b.addView(et1);
				layoutBase.addView(layoutI1b);
				itemCount++;
			}
		 	//insert lb1 line4
			itemCount = 0;
			while (itemCount < 1) {
				LinearLayout layoutI1c = new LinearLayout(context);
				layoutI1c.setPadding(10, 5, 10, 5);
				layoutI1c.setOrientation(LinearLayout.HORIZONTAL);
				LayoutParams layoutParamsF1c = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutI1c.setLayoutParams(layoutParamsF1c);			
				TextView lb1c = new TextView(context);
				lb1c.setGravity(Gravity.LEFT);
				lb1c.setTextColor(study.textColor);
				lb1c.setText(Html.fromHtml("<big>Step 4: Type in a friendly name</big>"));
				layoutI1c.addView(lb1c);
				layoutBase.addView(layoutI1c);
				itemCount++;
			}
			
			//insert a standard edit text control for a line
			EditText et2 = new EditText(context);
			itemCount = 0;
			while (itemCount < 1) {
				LinearLayout layoutI1b = new LinearLayout(context);
				layoutI1b.setGravity(Gravity.LEFT);
				layoutI1b.setPadding(10, 0, 10, 0);
				layoutI1b.setOrientation(LinearLayout.VERTICAL);
				LayoutParams layoutParamsF1b = new LayoutParams((int)dialogWidth * 8/10, LayoutParams.WRAP_CONTENT);
				layoutI1b.setLayoutParams(layoutParamsF1b);
				
                et2.setGravity(Gravity.LEFT);
                // Id 2000 is read by SaveClickListener and rewritten by FilterTextWatcher.
                et2.setId(2000);
                et2.setBackgroundColor(Color.WHITE);
                et2.setTextColor(Color.BLUE);
                et2.setFilters(filterArray);
                et2.setSingleLine();    
				// Shows the stored name when editing; the next change to the criteria text
				// replaces it.
				et2.setText(friendlyName);
				layoutI1b.addView(et2);
				layoutBase.addView(layoutI1b);
				itemCount++;
			}
			
			//make button for a dialog
			itemCount = 0;
			while (itemCount < 1) {
				LinearLayout layoutI3 = new LinearLayout(context);
				layoutI3.setOrientation(LinearLayout.HORIZONTAL);
				layoutI3.setGravity(Gravity.CENTER);
				LayoutParams layoutParamsF3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutI3.setLayoutParams(layoutParamsF3);	   
				
				// Edit mode puts the Delete button before OK and Cancel and uses a smaller left
				// padding than add mode.
				if (this.editMode == 1) {
					layoutI3.setPadding(195, 10, 25, 10);
					LinearLayout layoutC = new LinearLayout(context);
					layoutC.setPadding(0, 0, 50, 0);
					Button button2 = new Button(context);
					button2.setText(Html.fromHtml("Delete"));
					button2.setGravity(Gravity.CENTER);
					button2.setWidth(AppUtils.percentOf(this.dialogWidth, 30));
				    button2.setOnClickListener(new DeleteClickListener(FilterEditDialog.this));
				    // Id 85 identifies the Delete button; the ids 80, 1000, 2000 and 84 used
				    // elsewhere are all different from it.
				    button2.setId(85);
					layoutC.addView(button2);
					layoutI3.addView(layoutC);
				} else {
					layoutI3.setPadding(325, 10, 25, 10);
				}
				
				LinearLayout layoutA = new LinearLayout(context);
				layoutA.setPadding(0, 0, 0, 0);
				Button button1 = new Button(context);
				button1.setGravity(Gravity.CENTER);
				button1.setText("OK");
				button1.setWidth(AppUtils.percentOf(this.dialogWidth, 30));
			    // OK checks both fields and writes the row; in add mode it also replaces any
			    // filter of the same name in the study.
			    button1.setOnClickListener(new SaveClickListener(FilterEditDialog.this));
				layoutA.addView(button1);
				layoutI3.addView(layoutA);

				LinearLayout layoutB = new LinearLayout(context);
				layoutB.setPadding(0, 0, 0, 0);
				Button button3 = new Button(context);
				button3.setText(Html.fromHtml("Cancel"));
				button3.setGravity(Gravity.CENTER);
				button3.setWidth(AppUtils.percentOf(this.dialogWidth, 30));
			    button3.setOnClickListener(new CancelClickListener4(FilterEditDialog.this));
			    button3.setId(84);
				layoutB.addView(button3);
				layoutI3.addView(layoutB);
				
				layoutBase.addView(layoutI3);
				itemCount++;
			}			
	        // Once this content view is set, findViewById can reach the views with ids 80, 1000
	        // and 2000 that the listeners look up.
	        setContentView(layoutBase);
	    }
	   
    /**
     * Home, Call and Back return false, which reports them as not handled; every other key returns
     * true and counts as consumed, and super.onKeyDown is never called.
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
