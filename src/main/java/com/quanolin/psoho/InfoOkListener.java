/*
 * Click handler for InfoDialog's OK button: it passes "[OK]" to the dialog's callback, then
 * dismisses the dialog.
 */
package com.quanolin.psoho;

import android.view.View;

class InfoOkListener implements android.view.View.OnClickListener
{
	final InfoDialog parentClass;

	InfoOkListener(InfoDialog containerObject) 
	{
		parentClass = containerObject;
	}

	public void onClick(View view) 
	{
  	    parentClass.listener.onResult("[OK]");
  	    parentClass.dismiss();
	}
}
