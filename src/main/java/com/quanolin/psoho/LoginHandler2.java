package com.quanolin.psoho;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Receives the end of each SyncDialog worker step. It then finishes, starts the next step on a new
 * thread, or shows the error with a retry button.
 */
class LoginHandler2 extends Handler {
	
	private final SyncDialog dialog;

	LoginHandler2(SyncDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void handleMessage(Message msg) {
		try{
		        //if the dialog was busy when this handler was called, only change the status for now
				if (dialog.busy){
					dialog.redraw(0,0);
					dialog.busy = false;
					return;
				}
		          
		        // Any text other than exactly "OK" counts as an error, so a differently cased "ok"
		        // also shows the retry view.
		        if (dialog.lastError.equals("OK") == true)
		        {
		            //step 113 means the last step finished
		            if (dialog.step == 113)
		            {
		                //Success all went well
		                //Update progress indicator
		            	dialog.resetFlags();
		            	dialog.showProgress = true;
		            	dialog.showTopClose = true;
		            	dialog.showProgressBar = true;
		            	dialog.setStatus(AppUtils.localizeLabel(dialog.context,dialog.settings,"Success. " + AppUtils.localizeLabel(dialog.context,dialog.settings,"Thank you.",0,"",false),0,"",false));
		            	if(dialog.syncUp){
		            		dialog.showAppUpdatePrompt();
		            	}
			            // The wipe runs only after the success status and any update prompt have
			            // been set.
			            if(dialog.selfDestruct){
			            	dialog.wipeDevice();
			            }
		            }else{
		            	//reset status and run the next step
		            	dialog.redraw(0,0);

			            // Each step runs on its own new thread, with the dialog itself as the
			            // Runnable.
			            new Thread(dialog).start();
		            }
		        }else{
		        	//Update progress indicator to show result
		        	dialog.resetFlags();
		        	dialog.showProgress = true;
		        	dialog.showProgressBar = true;
		        	dialog.showBottomClose = true;
		        	dialog.showRetry = true;
		            dialog.setStatus("Error encountered:<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + dialog.lastError);
		            Toast.makeText(dialog.context, "Error: " + dialog.lastError, Toast.LENGTH_SHORT).show();
		        }
		        System.gc();
		}catch (Exception ex){
			// Failures are only logged, so the dialog keeps whatever state it had before.
			AppUtils.logMessage(3, "EXCEPTION: " + ex.toString(), dialog.context);
			ex.printStackTrace();  
		}                  
	}            
	
}
