/*
 * Reports "[CANCEL]" through the NoteEditDialog callback and then dismisses that dialog;
 * NoteEditDialog attaches it to its Cancel button.
 */
package com.quanolin.psoho;

import android.view.View;

class CancelClickListener implements android.view.View.OnClickListener
{
	final NoteEditDialog dialog;
    CancelClickListener(NoteEditDialog w)
    {
    	dialog=w;
    }
    @Override
    public void onClick(View v) 
    {
        dialog.callback.onResult("[CANCEL]");
        dialog.dismiss();
    }
}
