/*
 * Deletes the tblandroid4 row whose _id equals the dialog's filterId, then reports "[CANCEL]" to
 * the dialog's listener and closes the dialog.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.Toast;

class DeleteClickListener implements View.OnClickListener {
    public DeleteClickListener(FilterEditDialog currentDialog) {
		this.dialog = currentDialog;
	}
	final FilterEditDialog dialog;

public void onClick(View sv) {
    try {    
    	DbAdapter dba = new DbAdapter(dialog.context);
    	dba.openWrite(dialog.context);
    	String strSql = "delete from tblandroid4 where _id=" + dialog.filterId + ";";
    	try {
    		dba.execSql(strSql);
    	} finally {
    		// Closing in finally releases the database even when the delete throws.
    		dba.close();
    	}
    } catch (Exception e) {
        Toast.makeText(dialog.context, "err000: " + e.toString(), Toast.LENGTH_SHORT).show();
	    // On failure the error is toasted, the dialog stays open and the listener is not called.
	    return;
    }
	dialog.listener.onResult("[CANCEL]");
    dialog.dismiss();
 }
}
