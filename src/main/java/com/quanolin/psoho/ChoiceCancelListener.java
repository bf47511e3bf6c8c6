/*
 * Reports "[CANCEL]" through the ChoiceDialog callback and then dismisses that dialog.
 * ChoiceDialog attaches it to its Close button, and its back-key handling sends the same string
 * when cancelOnBack is set.
 */
package com.quanolin.psoho;

import android.view.View;

/*****************************************************************************/
/* button listener to handle clicks within the "choiceDialog" dialog         */
/*****************************************************************************/
class ChoiceCancelListener implements android.view.View.OnClickListener
{
	final ChoiceDialog dialog;
    ChoiceCancelListener(ChoiceDialog w)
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
