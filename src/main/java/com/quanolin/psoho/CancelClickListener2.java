/*
 * Cancel or No button handler for SubmitFormDialog: sends "[CANCEL]" to its callback, then
 * dismisses it.
 */
package com.quanolin.psoho;

import android.view.View;

class CancelClickListener2 implements View.OnClickListener {	
	final SubmitFormDialog dialog;
    CancelClickListener2(SubmitFormDialog d) {
    	this.dialog = d;
    }

	@Override
	public void onClick(View arg0) {
		dialog.callback.onAction("[CANCEL]");
		dialog.dismiss();				
	}
}
