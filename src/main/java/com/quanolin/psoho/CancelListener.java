/*
 * Click handler for ReasonDialog's Cancel button: it reports "[CANCEL]" to the dialog's listener,
 * then dismisses the dialog.
 */
package com.quanolin.psoho;

import android.view.View;

class CancelListener implements android.view.View.OnClickListener
{
	final ReasonDialog parentClass;

	CancelListener(ReasonDialog containerObject) 
	{
		parentClass = containerObject;
	}

	public void onClick(View view) 
	{
  	    parentClass.listener.onResult("[CANCEL]");
  	    parentClass.dismiss();
	}
}
