/*
 * Setup-button handler for a SyncDialog. A rooted device gets the root warning, "[QUIT]" and
 * dismissal. Otherwise the flags are reset, the progress display and startedSync flag are switched
 * on, and the background worker is started.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.Toast;

class SetupClickListener implements View.OnClickListener {
	
	private final SyncDialog dialog;
	
	SetupClickListener(SyncDialog dialog){
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if(dialog.rooted){
			Toast.makeText(dialog.context, "Root detected. Please contact coordinator for loaner device.", Toast.LENGTH_LONG).show();
			dialog.listener.onResult("[QUIT]");
			dialog.dismiss();
		}else{
			dialog.resetFlags();
	    	dialog.showProgress = true;
	    	dialog.startedSync = true;
	    	dialog.showProgressBar = true;
	    	dialog.startWorker();
		}
    	
		
	}

}
