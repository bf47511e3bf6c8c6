/*
 * Cancel button handler for ConfirmDialog: sends "[CANCEL]" to the dialog's callback, then closes
 * the dialog.
 */
package com.quanolin.psoho;

import android.view.View;

class ConfirmCancelListener implements View.OnClickListener
{
	final ConfirmDialog dialog;
	ConfirmCancelListener(ConfirmDialog dialog) { this.dialog = dialog; }

	@Override
    public void onClick(View v) 
	{
		dialog.callback.onChoice("[CANCEL]");
        dialog.dismiss();
    }		
}
