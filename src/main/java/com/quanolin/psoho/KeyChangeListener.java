/*
 * Stores the received text as the server key with single quotes removed and lowercased, so "Ab'C"
 * is saved as "abc", then asks the SyncDialog to wipe the device. If saving throws, the wipe is
 * skipped and the error logged.
 */
package com.quanolin.psoho;

class KeyChangeListener implements NoteCallback {
	
	private final SyncDialog dialog;
	
	KeyChangeListener(SyncDialog dialog){
		this.dialog = dialog;
	}
	
	@Override
	public void onResult(String result) {
		AppUtils.logMessage(3,"STARTING.OnReadyListenerForDialogKeyChanger: ",dialog.context);
		try{
			
			//save key
			AppUtils.saveServerKey(dialog.context,result.replace("'","").toLowerCase());
			
			dialog.wipeDevice();

			
		}catch (Exception ex){
			AppUtils.logMessage(3,"EXCEPTION.OnReadyListenerForDialogKeyChanger: " + ex.toString(),dialog.context);
			ex.printStackTrace();
		}
	}
	

}
