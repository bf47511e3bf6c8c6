/*
 * Handles every button in the filter picker, choosing by the label stored for the clicked button's
 * id. OK reports "[OK]" and closes, Create New Filter starts the field chooser, and any other
 * label is a saved filter whose field, operator and criteria are read from tblandroid4 before the
 * field's datatype decides whether the editor opens.
 */
package com.quanolin.psoho;

import android.database.Cursor;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

class FilterPickerClickListener implements OnClickListener {
	final FilterPickerDialog dialog;
	FilterPickerClickListener(FilterPickerDialog dlg){
		this.dialog = dlg;
	}
	@Override
	public void onClick(View v) {
		Button btn = (Button) dialog.findViewById(v.getId());
        // Labels come from the dialog's itemNames by view id, so a saved filter named exactly "OK"
        // or "Create New Filter" is handled like those buttons.
        String itemName = (String) dialog.itemNames.get(v.getId());
        if(itemName.equals("OK")){
        	dialog.listener.onFilterPicked("[OK]");
            dialog.dismiss();
        } else if(itemName.equals("Create New Filter")){
        	dialog.openCreateFilterDialog();
        } else {
        	String fieldNameStr = "";
        	String opMode = "";
        	String criteriaValue = "";
        	
        	// Single quotes are doubled for the SQL string literal, so O'Brien becomes O''Brien.
        	String selectFilter = "SELECT fieldnamestr,opmode,criteriavalue from tblandroid4 where studyid="+dialog.study.studyId+" and filtername='"+itemName.replace("'", "''")+"';";
        	DbAdapter opxlDbHelper = new DbAdapter(dialog.context);
		    
			
			try{
				opxlDbHelper.openRead(dialog.context);
				Cursor opxlCursor = opxlDbHelper.query(selectFilter);
				if (opxlCursor.moveToFirst()) {
				    // If several rows share the filter name, the last row's values are the ones
				    // kept.
				    do {
				    	fieldNameStr = opxlCursor.getString(0);
				    	opMode = opxlCursor.getString(1);
				    	criteriaValue = opxlCursor.getString(2);
				    } while (opxlCursor.moveToNext());
				}
				opxlCursor.close();
				opxlDbHelper.close();
			} catch(Exception f){
				Toast.makeText(dialog.context, "err000: "+f.toString(), Toast.LENGTH_LONG).show();
				return;
			}
			
			String selectFromDatabase = "select datatype from tblsubjectitem where displayname='"+fieldNameStr.replace("'", "''")+"' and studyid="+dialog.study.studyId+";";
			String datatype = "";
			try{
				datatype = AppUtils.queryFirstString(selectFromDatabase,dialog.context);
			} catch(Exception f){
				Toast.makeText(dialog.context, "err000: "+f.toString(), Toast.LENGTH_SHORT).show();
				return;
			}
			// An empty datatype counts as "1", the only value that opens the editor, here in edit
			// mode 1.
			if(datatype.length()==0){
				datatype = "1";
			}
			
			if(datatype.equals("1")){
				dialog.openFilterDetails(itemName,fieldNameStr,opMode,criteriaValue,1);
			} else if(datatype.equals("2")){
				Toast.makeText(dialog.context,"need to write numeric branch", Toast.LENGTH_SHORT).show();
			} else if(datatype.equals("3")){
				Toast.makeText(dialog.context,"need to write date branch", Toast.LENGTH_SHORT).show();
			}
        }
	}

}
