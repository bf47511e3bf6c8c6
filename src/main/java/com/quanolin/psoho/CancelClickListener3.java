/*
 * Handles the subject picker's Cancel button by reporting "[CANCEL]" to the picker's listener,
 * then closing the picker.
 */
package com.quanolin.psoho;

import android.view.View;
import android.view.View.OnClickListener;

class CancelClickListener3 implements OnClickListener {
	final SubjectPickerDialog dialog;
	CancelClickListener3(SubjectPickerDialog dlg){
		this.dialog = dlg;
	}
	@Override
	public void onClick(View v) {
		dialog.listener.onSubjectPicked("[CANCEL]");
        dialog.dismiss();
	}

}
