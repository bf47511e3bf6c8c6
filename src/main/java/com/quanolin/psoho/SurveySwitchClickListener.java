/*
 * Shared handler for Open and Mark N/A: looks up the clicked view's id in buttonActions, forwards
 * "[SVSSWITCH]|" plus it, then dismisses.
 */
package com.quanolin.psoho;

import android.view.View;

class SurveySwitchClickListener implements View.OnClickListener {	
	final SurveyNavDialog dialog;
    SurveySwitchClickListener(SurveyNavDialog d) {
    	this.dialog = d;    	
    }

	@Override
	public void onClick(View view) {
		String idReference = (String) dialog.buttonActions.get(view.getId());		
		dialog.callback.onAction("[SVSSWITCH]|"+idReference);
		dialog.dismiss();		
	}
}
