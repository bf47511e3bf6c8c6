/*
 * Receives the user's answer to the message dialog that UpdatePasswordDialog.showError opens, and
 * empties the dialog's result whatever the answer. SubmitPasswordClickListener ignores clicks
 * while result is non-empty.
 */
package com.quanolin.psoho;

class FormAlertResultListener implements MessageCallback {
	
	private final UpdatePasswordDialog dialog;
	
	FormAlertResultListener(UpdatePasswordDialog dialog){
		this.dialog = dialog;
	}

	@Override
	public void onChoice(String z) {
		
		AppUtils.logMessage(3,"STARTING: OnReadyListenerForDialogFormAlert",dialog.context);
        try{
               //clear result so the password can be submitted again
        	   dialog.result = "";
               
        }catch (Exception ex){
                AppUtils.logMessage(3,"EXCEPTION.OnReadyListenerForDialogFormAlert: " + ex.toString(), dialog.context);
                ex.printStackTrace();  
        }

	}
}
