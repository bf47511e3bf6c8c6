package com.quanolin.psoho;

import android.view.View;

class ClearClickListener implements android.view.View.OnClickListener
{
	final NoteEditDialog dialog;
    ClearClickListener(NoteEditDialog w)
    {
    	dialog=w;
    }
    @Override
    public void onClick(View v) 
    {
        dialog.callback.onResult("[CLEARNOTE]");
        dialog.dismiss();
    }
}
