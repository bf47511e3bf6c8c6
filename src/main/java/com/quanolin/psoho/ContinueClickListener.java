/*
 * Continue-button handler for a SyncDialog. A rooted device gets the root warning, a "[QUIT]"
 * result and dismissal; otherwise it calls confirmErase and leaves the dialog open.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.Toast;

class ContinueClickListener implements View.OnClickListener {
	
	private final SyncDialog dialog;
	
	ContinueClickListener(SyncDialog dialog){
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if(dialog.rooted){
			Toast.makeText(dialog.context, "Root detected. Please contact coordinator for loaner device.", Toast.LENGTH_LONG).show();
			dialog.listener.onResult("[QUIT]");
			dialog.dismiss();
		}else{
			dialog.confirmErase();
		}
		
	}
}
