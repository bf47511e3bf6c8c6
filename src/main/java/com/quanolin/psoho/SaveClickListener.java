/*
 * Checks and saves the filter edit dialog. It reads the criteria (id 1000) and the friendly name
 * (id 2000), trims both and toasts if either is empty. In add mode it replaces any filter of the
 * same name in the study with a new row and reports that name. In edit mode it updates the row
 * with _id filterId and reports "[OK]". The dialog is dismissed only after the write succeeds; any
 * exception is toasted and leaves the dialog open.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class SaveClickListener implements View.OnClickListener {
    public SaveClickListener(FilterEditDialog currentDialog) {
		this.dialog = currentDialog;
	}
	final FilterEditDialog dialog;

	public void onClick(View sv) {
             try {             
      	      EditText et1 = (EditText) dialog.findViewById(1000);
            	 EditText et2 = (EditText) dialog.findViewById(2000);
            	 String strCriteriaValue = et1.getText().toString();
            	 strCriteriaValue = strCriteriaValue.trim();
            	 String strFriendlyName = et2.getText().toString();
            	 strFriendlyName = strFriendlyName.trim();
            	 // The criteria is checked first, so when both fields are empty only the criteria
            	 // prompt appears.
            	 if (strCriteriaValue.length() == 0) {
            		 Toast.makeText(dialog.context, "Please enter criteria value", Toast.LENGTH_SHORT).show();
            	 } else if (strFriendlyName.length() == 0) {
            		 Toast.makeText(dialog.context, "Please enter friendly name", Toast.LENGTH_SHORT).show();
            	 } else if (dialog.editMode == 0) {
            		 // Doubling single quotes keeps a name such as it's inside the SQL string
            		 // literal.
            		 String strSqlX = "select count(filtername) from tblandroid4 where studyid=" + dialog.study.studyId + " and filtername='" + strFriendlyName.replace("'", "''") + "';";
            		 String strBegX = AppUtils.queryFirstString(strSqlX, dialog.context);
            		 // If the returned string is not a number, parseInt throws and the catch below
            		 // reports it.
            		 int intBegX = Integer.parseInt(strBegX);
            		 // An existing filter with this name in the study is deleted before the
            		 // insert.
            		 if (intBegX > 0) {
            			 strSqlX = "delete from tblandroid4 where studyid=" + dialog.study.studyId + " and filtername='" + strFriendlyName.replace("'", "''") + "';";
            			 AppUtils.storeRecord(dialog.context, strSqlX);
            		 }            		 
            		 String strFieldNameStr = dialog.fieldName;
            		 // Here opmode is written as a quoted value, while the edit-mode UPDATE writes
            		 // it without quotes.
            		 String strSql = "INSERT into tblandroid4 (studyid,filtername,fieldnamestr,opmode,criteriavalue) "
            		 + "values (" + dialog.study.studyId + ",'" + strFriendlyName.replace("'", "''") + "','" + strFieldNameStr.replace("'", "''") + "','" + dialog.operatorMode + "','"  + strCriteriaValue.replace("'", "''") + "');";
            		 DbAdapter dba = new DbAdapter(dialog.context);
            		 dba.openWrite(dialog.context);
            		 try {
            		 // The delete and the insert run in order on the same open connection, so the
            		 // new row is the one left under this name for the study.
            		 String strSqlY = "delete from tblandroid4 where studyid=" + dialog.study.studyId + " and filtername='" + strFriendlyName.replace("'", "''") + "';";
            		 dba.execSql(strSqlY);
            		 dba.execSql(strSql);
            		 } finally {
            		 // Closed in finally, so the connection is released even if either statement
            		 // throws.
            		 dba.close();
            		 }
              	     // Add mode reports the trimmed friendly name rather than a fixed tag.
              	     dialog.listener.onResult(strFriendlyName);
              	     dialog.dismiss();
            	 } else if (dialog.editMode == 1) {
            		 String strSql = "UPDATE tblandroid4 set filtername='" + strFriendlyName.replace("'", "''") + "', fieldnamestr='" + dialog.fieldName.replace("'", "''") 
            		 + "', opmode=" + dialog.operatorMode + ", criteriavalue='" + strCriteriaValue.replace("'", "''") + "' where _id=" + dialog.filterId + ";";
              		 DbAdapter dba = new DbAdapter(dialog.context);
              		 dba.openWrite(dialog.context);
              		 try {
              		 dba.execSql(strSql);
              		 } finally {
              		 dba.close();
              		 }
              	     dialog.listener.onResult("[OK]");
              	     dialog.dismiss();
            	 }
            } catch (Exception e) {
            	// Any failure, whether a database write or the count parsing, is toasted; the
            	// listener is not called and the dialog stays open.
            	Toast.makeText(dialog.context, "err000: " + e.toString(), Toast.LENGTH_SHORT).show();
             }
    }
  }
