package com.quanolin.psoho;

import android.view.View;

/*****************************************************************************/
/* button listener to handle clicks within the "choiceDialog" dialog         */
/*****************************************************************************/
class ChoiceClearListener implements android.view.View.OnClickListener
{
	final ChoiceDialog dialog;
    ChoiceClearListener(ChoiceDialog w)
    {
    	dialog=w;
    }
    /**
     * Returns an empty string rather than a marker. Callers must tell it apart from "[CANCEL]" and
     * from a choice code.
     */
    @Override
    public void onClick(View v) 
    {
        //an empty result clears the choice
        dialog.callback.onResult("");
        dialog.dismiss();
    }
}
