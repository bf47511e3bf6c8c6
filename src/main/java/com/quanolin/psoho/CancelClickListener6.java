/*
 * Cancel-button handler for a SyncDialog. When the dialog's rooted flag is set it shows the root
 * warning and reports "[QUIT]", otherwise it reports "[CANCEL]". Either way the listener is told
 * before the dialog is dismissed, and any exception is logged.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.Toast;

class CancelClickListener6 implements View.OnClickListener {
	
	private final SyncDialog dialog;
	
	CancelClickListener6(SyncDialog dialog){
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		try {
			if(dialog.rooted){
				Toast.makeText(dialog.context, "Root detected. Please contact coordinator for loaner device.", Toast.LENGTH_LONG).show();
				dialog.listener.onResult("[QUIT]");
				dialog.dismiss();
			}else{
				dialog.listener.onResult("[CANCEL]");
				dialog.dismiss();
			}
			
		} catch (Exception ex) {
			AppUtils.logMessage(3, "EXCEPTION: " + ex.toString(), dialog.context);
			ex.printStackTrace();
		}
	}

}
