/*
 * Retry-button handler that reruns the SyncDialog's registration, without the root check the other
 * buttons make.
 */
package com.quanolin.psoho;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
	
	private final SyncDialog dialog;
	
	RetryClickListener(SyncDialog dialog){
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.handleRegister();
		
	}

}
