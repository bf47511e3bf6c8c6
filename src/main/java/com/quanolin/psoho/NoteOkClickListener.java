/*
 * Validates the text in NoteEditDialog's editor (view id 1000) when OK is clicked. It passes the
 * result through callback and dismisses the dialog only when every check passes; otherwise it
 * shows a toast and leaves the dialog open.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class NoteOkClickListener implements android.view.View.OnClickListener
{
	final NoteEditDialog dialog;
    NoteOkClickListener(NoteEditDialog w)
    {
    	dialog=w;
    }
    @Override
    public void onClick(View v)
    {
    	AppUtils.logMessage(3,"STARTING: DialogBasicNoteEdit.OKListener, srcfieldname: "+dialog.sourceFieldName, dialog.context);            	
		try
		{ 		
			EditText virtualText=(EditText) dialog.findViewById(1000);
		    // The text is passed through AppUtils.makeSafeText and then trimmed before any check.
		    String enteredText=AppUtils.makeSafeText(dialog.context,virtualText.getText().toString(),false);                  
		    enteredText=enteredText.trim();
		    boolean throughTheOkay=true;
	    	if(dialog.useMaskedInput())
	    	{
			    // Unfilled placeholders are removed first. With "#.#", an entry "3.#" becomes "3."
			    // and fails the three-character length check.
			    enteredText=enteredText.replace("#", "");
			    if(dialog.maskFormat.length()!=enteredText.length())
	        	{
			        Toast.makeText(dialog.context, "All number positions (#) need to be filled", Toast.LENGTH_LONG).show();
			        throughTheOkay=false;
	        	}
			    else if(!AppUtils.isNumeric(enteredText.replace(".", "")))
	        	{
			        // The decimal point is removed before the digit test, so "3.5" is tested as
			        // "35".
			        Toast.makeText(dialog.context, "Please make sure only digits (1-9) have been entered", Toast.LENGTH_LONG).show();
			        throughTheOkay=false;
	        	}
			    
	    	} 	
	    	else
			{
				//an ID must not exist already in the local database for this site
				if((enteredText.length()>0)&&(!(enteredText.contains("[")))&&(dialog.sourceFieldName.equals("subject_id")))
				{
					// Runs only for subject_id with a non-empty value that contains no "[". It
					// counts local rows in tblandroid3 whose field1 equals the value for this
					// theme's siteId, and any count other than "0" blocks the entry.
					String XQuickEnforceNoLocalDupeFieldStr="field1";
				    String nowSql="select count(1) from tblandroid3 where "+XQuickEnforceNoLocalDupeFieldStr+"='"+enteredText.replace("'", "''")+"' and siteid='"+dialog.theme.siteId+"';";
				    String localCount=AppUtils.queryFirstString(nowSql,dialog.context);
				    AppUtils.logMessage(3,"XQuickEnforceNoLocalDupeFieldStr.test: "+localCount,dialog.context);
				    if(!localCount.equals("0"))
				    {
				    	throughTheOkay=false;
				    	Toast.makeText(dialog.context, "Record with ID " + enteredText + " already exists", Toast.LENGTH_LONG).show();
				    }
				}												
			} 
	    	if(throughTheOkay)
			{
		    	String result=enteredText;
				if(dialog.inputType.equals("6"))
				{
					// For input type "6", the result passes through AppUtils.resolveFieldValue
					// with "UTF-16LE" before it reaches the callback.
					result = AppUtils.resolveFieldValue(dialog.context, result, "UTF-16LE", 1);
				}
				dialog.callback.onResult(result); //call back with the string entered
			    dialog.dismiss();
			}
		}
		catch(Exception e)
		{
			AppUtils.logMessage(3,"EXCEPTION: "+e.toString(), dialog.context);
			e.printStackTrace();
		}			
    }
}
