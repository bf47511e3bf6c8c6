/*
 * Handler for SurveyNavDialog's mark-remaining-forms-N/A button: sends "[VISITNA]" to the dialog's
 * callback, then dismisses the dialog.
 */
package com.quanolin.psoho;

import android.view.View;

class MarkRemainingNaListener implements View.OnClickListener {	
	final SurveyNavDialog dialog;
    MarkRemainingNaListener(SurveyNavDialog d) {
    	this.dialog = d;
    	
    }

	@Override
	public void onClick(View v) {		
		dialog.callback.onAction("[VISITNA]");
		dialog.dismiss();		
	}
}
