/*
 * Stops on "[CANCEL]" or on any reply containing "no" in any case, so "Not now" stops too; every
 * other reply opens the SyncDialog's reformat PIN prompt.
 */
package com.quanolin.psoho;

class ConfirmListener implements ResultCallback {
	
	private final SyncDialog dialog;
	
	ConfirmListener(SyncDialog dialog){
		this.dialog = dialog;
	}

	@Override
	public void onResult(String choice) {
		if (choice.equals("[CANCEL]") || choice.toLowerCase().contains("no")) return;
		dialog.showReformatPin();
	}
}
