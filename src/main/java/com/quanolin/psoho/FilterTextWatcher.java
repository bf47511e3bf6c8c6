/*
 * Keeps the friendly-name field (id 2000) in step with the criteria field it watches. After each
 * change it builds a phrase from the dialog's fieldName, its current operatorMode and the typed
 * text. Only afterTextChanged does any work.
 */
package com.quanolin.psoho;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

class FilterTextWatcher implements TextWatcher {

    private EditText textField;
    public FilterTextWatcher(FilterEditDialog currentDialog, EditText textField) {
		this.dialog = currentDialog;
		this.textField = textField;
	}
    final FilterEditDialog dialog;
    


    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
    }

    /**
     * Example: fieldName "City", operatorMode 1 and text "Ro" give "City contains Ro"; a mode
     * outside 0 to 3 adds no wording and gives "City Ro".
     */
    public void afterTextChanged(Editable s) {
           try {
	    	String strDesc = dialog.fieldName + " ";
	    	if (dialog.operatorMode == 0) {
	    		strDesc = strDesc + "is "; 
	    	} else if (dialog.operatorMode == 1) {
	    		strDesc = strDesc + "contains "; 
	    	} else if (dialog.operatorMode == 2) {
	    		strDesc = strDesc + "is not "; 
	    	} else if (dialog.operatorMode == 3) {
	    		strDesc = strDesc + "does not contain "; 
	    	} 
	    	strDesc = strDesc + s.toString();
	    	// The mode is read at the moment of the edit, so switching the operator alone does not
	    	// rebuild this text.
	    	EditText et2 = (EditText) dialog.findViewById(2000);
	    	et2.setText(strDesc);
           } catch (Exception e) {
        	   // Errors are printed and toasted here rather than thrown back into the text widget.
        	   e.printStackTrace();
        	   Toast.makeText(dialog.context, "err000: " + e.toString(), Toast.LENGTH_SHORT).show();
           }
    }
  }
