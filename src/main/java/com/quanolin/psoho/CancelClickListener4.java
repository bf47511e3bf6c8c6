/*
 * Sends "[CANCEL]" to the filter edit dialog's listener and closes the dialog without touching the
 * database.
 */
package com.quanolin.psoho;

import android.view.View;

class CancelClickListener4 implements View.OnClickListener {
    public CancelClickListener4(FilterEditDialog currentDialog) {
		this.dialog = currentDialog;
	}
	final FilterEditDialog dialog;

	public void onClick(View sv) {
    		dialog.listener.onResult("[CANCEL]");
            dialog.dismiss();
    }
 }
