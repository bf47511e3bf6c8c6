/*
 * Click handler for a connectivity check: it opens a fixed news website through an ACTION_VIEW
 * intent while the SyncDialog stays open, so a page that loads shows the network works. A rooted
 * device instead gets the root warning, a "[QUIT]" result and dismissal. Errors, such as no app
 * being able to open the link, are logged rather than thrown out of the click.
 */
package com.quanolin.psoho;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

class InternetTestListener implements View.OnClickListener {
	
	private final SyncDialog dialog;

	InternetTestListener(SyncDialog dialog) {		
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		AppUtils.logMessage(3,"STARTING: TestInternetListener",dialog.context);
        try{
        	if(dialog.rooted){
				Toast.makeText(dialog.context, "Root detected. Please contact coordinator for loaner device.", Toast.LENGTH_LONG).show();
				dialog.listener.onResult("[QUIT]");
				dialog.dismiss();
			}else{
				Toast.makeText(dialog.context, "Let's see if cnn.com loads in the browser", Toast.LENGTH_SHORT).show();
				
				Toast.makeText(dialog.context, "Let's see if cnn.com loads in the browser", Toast.LENGTH_SHORT).show();
				Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.cnn.com"));
				// Marks the browser activity to be cleared if the task is later reset, as on
				// relaunch from the home screen.
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				dialog.context.startActivity(newIntent);
			}
            
        }catch (Exception ex){
                AppUtils.logMessage(3,"EXCEPTION.TestInternetListener: " + ex.toString(), dialog.context);
                ex.printStackTrace();  
        }

	}
}
