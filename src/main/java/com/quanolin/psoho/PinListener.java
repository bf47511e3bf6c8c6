/*
 * Checks a PIN typed for the SyncDialog. "[CANCEL]" is ignored, a case-insensitive match with
 * either accepted PIN string opens the key changer, and anything else shows "Pin not correct".
 */
package com.quanolin.psoho;

import android.widget.Toast;

class PinListener implements NoteCallback {	
	
	private final SyncDialog dialog;
	
	PinListener(SyncDialog dialog){
		this.dialog = dialog;
	}	
	
	@Override
	public void onResult(String result) {
		if (result.equals("[CANCEL]")) return;
		if (result.toLowerCase().equals("ADMIN_PIN".toLowerCase()) || result.toLowerCase().equals("ADMIN_PIN_SHORT".toLowerCase())){
			dialog.showKeyChanger();
		}else{
			Toast.makeText(dialog.context, "Pin not correct", Toast.LENGTH_SHORT).show();
		}
	}
}
