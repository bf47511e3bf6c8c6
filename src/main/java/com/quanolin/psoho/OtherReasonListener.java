/*
 * Click handler for the "Other" quick-pick button: selectQuickPick("") shows the reason field
 * empty so the user types a reason, and any exception is logged.
 */
package com.quanolin.psoho;

import android.view.View;

class OtherReasonListener implements android.view.View.OnClickListener
{
	final ReasonDialog parentClass;

	OtherReasonListener(ReasonDialog containerObject) 
	{
		parentClass = containerObject;
	}

	public void onClick(View view) 
	{
		AppUtils.logMessage(3, "STARTING: QPListener3", parentClass.context);
		try
		{
			parentClass.selectQuickPick("");
		}
		catch (Exception e)
		{
			AppUtils.logMessage(3, "EXCEPTION.QPListener3: " + e.toString(), parentClass.context);
			e.printStackTrace();
		}
	}
}
