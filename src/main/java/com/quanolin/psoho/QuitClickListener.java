/*
 * Quit-button handler that reports "[QUIT]" to the SyncDialog's listener and then dismisses it,
 * with no rooted check; errors are logged.
 */
package com.quanolin.psoho;

import android.view.View;

class QuitClickListener implements View.OnClickListener {
	
	private final SyncDialog dialog;
	
	QuitClickListener(SyncDialog dialog){
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		try {
			dialog.listener.onResult("[QUIT]");
			dialog.dismiss();
		} catch (Exception ex) {
			AppUtils.logMessage(3, "EXCEPTION: " + ex.toString(), dialog.context);
			ex.printStackTrace();
		}
		
	}

}
