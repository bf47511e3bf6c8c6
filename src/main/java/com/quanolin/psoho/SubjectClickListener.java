/*
 * Reports the clicked subject button's name and category from SubjectPickerDialog as one string,
 * then closes the dialog.
 */
package com.quanolin.psoho;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

class SubjectClickListener implements OnClickListener {
	final SubjectPickerDialog dialog;
	SubjectClickListener(SubjectPickerDialog dlg){
		this.dialog = dlg;
	}
	@Override
	public void onClick(View v) {
		Button btn = (Button) dialog.findViewById(v.getId());
		// Disabling the button keeps further taps from reporting again before the dialog closes.
		btn.setClickable(false);
		btn.setEnabled(false);
        
        String itemName = (String) dialog.itemNames.get(v.getId());
        String itemCategory = (String) dialog.itemCategories.get(v.getId());
        
        if(itemCategory.length() == 0){
        	// An empty category is sent as "0", so "Weight" with no category gives "Weight|0".
        	itemCategory = "0";
        }
        
        // Result is "name|category"
        dialog.listener.onSubjectPicked(itemName+"|"+itemCategory);
        
        dialog.dismiss();
	}

}
