/*
 * Sync-button handler for a SyncDialog. A rooted device gets the root warning, a "[QUIT]" result
 * and dismissal; otherwise the dialog's sync is started. Any exception from either path is logged
 * rather than thrown out of the click.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.Toast;

class SyncClickListener2 implements View.OnClickListener {
	
	private final SyncDialog dialog;
	
	SyncClickListener2(SyncDialog dialog){
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
        try{
			if(dialog.rooted){
				Toast.makeText(dialog.context, "Root detected. Please contact coordinator for loaner device.", Toast.LENGTH_LONG).show();
				dialog.listener.onResult("[QUIT]");
				dialog.dismiss();
			}else{
				dialog.startSync();
			}
        }catch(Exception ex){
        	AppUtils.logMessage(3,"EXCEPTION.SyncListener: " + ex.toString(), dialog.context);
        	ex.printStackTrace();
        }
		
	}

}
