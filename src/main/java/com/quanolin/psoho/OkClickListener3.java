/*
 * OK-button handler for a SyncDialog. It reports "[QUIT]" after the root warning when the rooted
 * flag is set, otherwise "[OK]", and dismisses the dialog in both cases.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.Toast;

class OkClickListener3 implements View.OnClickListener {
	
	private final SyncDialog dialog;
	
	OkClickListener3(SyncDialog dialog){
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if(dialog.rooted){
			Toast.makeText(dialog.context, "Root detected. Please contact coordinator for loaner device.", Toast.LENGTH_LONG).show();
			dialog.listener.onResult("[QUIT]");
			dialog.dismiss();
		}else{
			dialog.listener.onResult("[OK]");
			dialog.dismiss();
		}
		
		
	}

}
