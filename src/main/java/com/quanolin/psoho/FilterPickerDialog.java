/*
 * Shows a scrollable list of a study's saved filters with Create New Filter and OK buttons, and
 * drives the filter-editing flow. onCreate builds one button per row of tblandroid4 and records
 * each button id's label in itemNames, which FilterPickerClickListener reads on click. Creating a
 * filter goes through a SubjectPickerDialog whose FilterPickListener calls back into
 * openFilterDetails, while editing a saved filter calls openFilterDetails directly. The
 * FilterEditDialog's outcome returns through FilterDetailCallback, which reports to listener and
 * dismisses this dialog.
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

public class FilterPickerDialog extends Dialog {
	/**
	 * Size and text fields are read in onCreate, so callers must set them before show().
	 */
	public int width = 400;
	public int height = 400;
	public String title = "dialog title";
	public String description = "dialog desc";
	 /**
	  * Maps button id to label: 1000 is Create New Filter, 1001 is OK, and saved filters take 1002
	  * upward in filter-name order.
	  */
	 LinkedHashMap itemNames = new LinkedHashMap();
	Context context;
	FilterPickCallback listener;
	QueryRecord study;
	/**
	 * Field name chosen in the subject picker, set by FilterPickListener before it opens the
	 * editor.
	 */
	String selectedSubject;
	public FilterPickerDialog(Context context, String title, FilterPickCallback listener, QueryRecord study) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.listener = listener;
		this.study = study;
	}
	/**
	 * The subject picker gets this dialog's size plus its own title and description before show(),
	 * because its layout is built from those fields when it is first shown.
	 */
	final void openCreateFilterDialog(){
		SubjectPickerDialog subjectPicker = new SubjectPickerDialog(context, AppUtils.currentDateString(this.study,0,true,false), new FilterPickListener(this), this.study);
        subjectPicker.width =this.width;
        subjectPicker.height = this.height;
        subjectPicker.title = "Create Filter";
        subjectPicker.description = "Choose which field the filter should be based on";
        subjectPicker.show();
	}
	/**
	 * Used by FilterPickListener for fields whose category is "1"; it only writes a log entry
	 * through AppUtils.logMessage.
	 */
	final void showNotImplemented(String subjectName){
		AppUtils.logMessage(3,"FUNCTION NEEDS TO BE UPDATED", context);
	}
	/**
	 * editType 0 opens an empty editor for a new filter; editType 1 also sets the editor's
	 * filterId from the _id of the filter's row in tblandroid4.
	 */
	final void openFilterDetails(String filterName, String fieldNameStr, String opMode, String criteriaValue, int editType){
		FilterEditDialog opxl = new FilterEditDialog(context, AppUtils.currentDateString(this.study, 0, true, false), new FilterDetailCallback(this), this.study);
        opxl.dialogWidth =this.width;
        opxl.dialogHeight = this.height;
        opxl.title = "Filter Details for: "+fieldNameStr;
        opxl.description = "Step 1: Filter field is: <b>"+fieldNameStr+"</b>";
        opxl.friendlyName = filterName;
        opxl.fieldName = fieldNameStr;
        // opMode must be an integer string; new filters pass "0".
        opxl.operatorMode = Integer.parseInt(opMode);
        opxl.criteriaValue = criteriaValue;
        opxl.editMode = editType;
        if(editType == 1){
        	String selectFilterSql = "select _id from tblandroid4 where studyid="+this.study.studyId+" and filtername='"+filterName.replace("'", "''")+"';";
        	try{
        		// Any exception from the lookup or the parse is shown as a toast, and the editor
        		// is not opened.
        		opxl.filterId = Integer.parseInt(AppUtils.queryFirstString(selectFilterSql,context));
	        } catch(Exception f){
	    		Toast.makeText(context, "err000: "+f.toString(), Toast.LENGTH_LONG).show();
	    		return;
	    	}
        }
        opxl.show();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout rootLayout = new LinearLayout(context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		rootLayout.setGravity(Gravity.CENTER);
		// With the default width of 400, the layout is at least 360 wide.
		rootLayout.setMinimumWidth(this.width*9/10);
		rootLayout.setBackgroundColor(this.study.dialogBackgroundColor);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout titleLayout = AppUtils.createTitleSection(context, this.study, title, this.width, 90, false, false);
		rootLayout.addView(titleLayout);
		
		rootLayout.addView(AppUtils.createSizedLayout(context,10,10));

		// Runs once, adding a single row that renders description as HTML inside <big>.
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
			Cursor opxlCursor = opxlDbHelper.query("SELECT filtername from tblandroid4 where studyid="+this.study.studyId+" order by filtername;");
			
			LinearLayout row = new LinearLayout(context);
			row.setPadding(0, 10, 0, 10);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			row.setGravity(Gravity.CENTER);
			Button btn = new Button(context);
			btn.setId(buttonID);
			btn.setGravity(Gravity.CENTER);
			// Id 1000 is mapped to the label FilterPickerClickListener tests for, which is how
			// this click gets routed.
			this.itemNames.put(1000,"Create New Filter");
		
			btn.setText(Html.fromHtml("<big>Create New Filter</big>"));
			btn.setOnClickListener(new FilterPickerClickListener(this));
			btn.setWidth(AppUtils.percentOf(this.width, 30));
			row.addView(btn);
			rootLayout.addView(row);

			LinearLayout row2 = new LinearLayout(context);
			row2.setPadding(0, 10, 0, 25);
			row2.setOrientation(LinearLayout.VERTICAL);
			row2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			row2.setGravity(Gravity.RIGHT);
			Button btn2 = new Button(context);
			btn2.setId(1001);
			btn2.setGravity(Gravity.CENTER);
			this.itemNames.put(1001,"OK");
		
			btn2.setText(Html.fromHtml("<big>OK</big>"));
			btn2.setOnClickListener(new FilterPickerClickListener(this));
			btn2.setWidth(AppUtils.percentOf(this.width, 30));
			row2.addView(btn2);
			rootLayout.addView(row2);
			
			

			// Saved filters start at 1002 so they never overwrite the two fixed entries in
			// itemNames; three filters get 1002, 1003 and 1004.
			buttonID=1002;

			if (opxlCursor.moveToFirst()) {
			    do {
			       String filterName = opxlCursor.getString(0);
			       
			       LinearLayout row3 = new LinearLayout(context);
					row3.setPadding(0, 10, 0, 10);
					row3.setOrientation(LinearLayout.VERTICAL);
					row3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					row3.setGravity(Gravity.CENTER);
					Button btn3 = new Button(context);
					btn3.setId(buttonID);
					btn3.setGravity(Gravity.CENTER);
					
					this.itemNames.put(buttonID,filterName);
					
					btn3.setText(Html.fromHtml("<big>"+filterName+"</big>"));
					btn3.setOnClickListener(new FilterPickerClickListener(this));
					
					btn3.setWidth(AppUtils.percentOf(this.width, 30));
					row3.addView(btn3);
					rootLayout.addView(row3);
					buttonID++;
					
			    } while (opxlCursor.moveToNext());
			}
			opxlCursor.close();
			opxlDbHelper.close();
		} catch(Exception f){
			// The exception returns before setContentView, so none of the built rows are shown.
			Toast.makeText(context, "err000: "+f.toString(), Toast.LENGTH_LONG).show();
			return;
		}

		ScrollView xml = new ScrollView(context);
		xml.addView(rootLayout);
		setContentView(xml);	
	}
	
	// Consumes every key except back, home and call.
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false for these three keys leaves them to the dialog's default key handling.
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
			return false;
		} else {
			return true;
		}
    }
}
