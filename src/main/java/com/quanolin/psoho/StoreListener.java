/*
 * On any reply other than "[CANCEL]", reports "[GOOGLESTORE]" to the SyncDialog's listener and
 * dismisses the dialog.
 */
package com.quanolin.psoho;

class StoreListener implements ResultCallback {
	
	private final SyncDialog dialog;
	
	StoreListener(SyncDialog dialog){
		this.dialog = dialog;
	}

	@Override
	public void onResult(String choice) {
		if (choice.equals("[CANCEL]")) return;
		dialog.listener.onResult("[GOOGLESTORE]");
		dialog.dismiss();
	}
	
}
