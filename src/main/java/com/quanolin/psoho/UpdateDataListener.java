/*
 * Click handler for the "Update to data" quick-pick button: selectQuickPick shows the reason field
 * filled with that text, and any exception is logged rather than thrown.
 */
package com.quanolin.psoho;

import android.view.View;

class UpdateDataListener implements android.view.View.OnClickListener
{
	final ReasonDialog parentClass;

	UpdateDataListener(ReasonDialog containerObject) 
	{
		parentClass = containerObject;
	}

	public void onClick(View view) 
	{
		AppUtils.logMessage(3, "STARTING: QPListener2", parentClass.context);
		try
		{
			parentClass.selectQuickPick("Update to data");
		}
		catch (Exception e)
		{
			AppUtils.logMessage(3, "EXCEPTION.QPListener2: " + e.toString(), parentClass.context);
			e.printStackTrace();
		}
	}
}
