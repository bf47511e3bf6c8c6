/*
 * Close button handler for SurveyNavDialog, including its fallback view: sends "[CANCEL]" to
 * callback, then dismisses.
 */
package com.quanolin.psoho;

import android.view.View;

class DialogCloseListener implements View.OnClickListener {	
	final SurveyNavDialog dialog;
    DialogCloseListener(SurveyNavDialog d) {
    	this.dialog = d;
    }

	@Override
	public void onClick(View view) {
		dialog.callback.onAction("[CANCEL]");
		dialog.dismiss();		
	}
}
