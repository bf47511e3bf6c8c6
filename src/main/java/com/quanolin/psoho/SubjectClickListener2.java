/*
 * Handles a press on any subject button. It disables the pressed button, looks up its display name
 * in the dialog's subjectNames under the view id, reports that name through callback and dismisses
 * the dialog.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.Button;

class SubjectClickListener2 implements View.OnClickListener {
        public SubjectClickListener2(SubjectPickerDialog2 currentDialog) {
    		this.dialog = currentDialog;
    	}
    	final SubjectPickerDialog2 dialog;

	public void onClick(View sv) {
         Button button = (Button) dialog.findViewById(sv.getId());
 		 // Disabling the pressed button blocks further clicks on it while the dialog closes.
 		 button.setClickable(false);
		 button.setEnabled(false);
		 // The int id is boxed to an Integer, which matches the keys put into subjectNames by
		 // SubjectPickerDialog2.
		 String strDisplayName = (String) dialog.subjectNames.get(sv.getId());
		 dialog.callback.onResult(strDisplayName);
         dialog.dismiss();
    }
  }
