/*
 * Moves the dialog's operatorMode through 0, 1, 2, 3 and back to 0, one step per press, and
 * relabels button 80 with the same wording that FilterEditDialog.onCreate uses.
 */
package com.quanolin.psoho;

import android.text.Html;
import android.view.View;
import android.widget.Button;

class OperatorClickListener implements View.OnClickListener {
        public OperatorClickListener(FilterEditDialog currentDialog) {
    		this.dialog = currentDialog;
    	}
    	final FilterEditDialog dialog;

	public void onClick(View sv) {
         Button button = (Button) dialog.findViewById(80);
         // A mode outside 0 to 3 matches no branch and stays as it is; the friendly-name field is
         // not rebuilt here and only picks up the new wording on the next edit of the criteria.
         if (dialog.operatorMode == 0) {
        	 dialog.operatorMode = 1; 
        	 button.setText(Html.fromHtml("<big>Contains</big><BR><small>Push to change the operator<small>"));
         } else if (dialog.operatorMode == 1) {
        	 dialog.operatorMode = 2;
        	 button.setText(Html.fromHtml("<big>Is Not Equal To</big><BR><small>Push to change the operator<small>"));
         } else if (dialog.operatorMode == 2) {
        	 dialog.operatorMode = 3; 
        	 button.setText(Html.fromHtml("<big>Does Not Contain</big><BR><small>Push to change the operator<small>"));
         } else if (dialog.operatorMode == 3) {
        	 dialog.operatorMode = 0; 
        	 button.setText(Html.fromHtml("<big>Is Equal To</big><BR><small>Push to change the operator<small>"));
         }
    }
  }
