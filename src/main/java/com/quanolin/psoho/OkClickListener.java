/*
 * Reports "[OK]" to the EventsDialog callback and then dismisses that dialog when its OK button is
 * clicked.
 */
package com.quanolin.psoho;

import android.view.View;

class OkClickListener implements android.view.View.OnClickListener
{
	final EventsDialog dialog;
    OkClickListener(EventsDialog w)
    {
    	dialog=w;
    }
    @Override
    public void onClick(View v) 
    {
        dialog.callback.onResult("[OK]");
        dialog.dismiss();
    }
}
