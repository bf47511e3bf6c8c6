/*
 * Click handler for the "Data entry error" quick-pick button: ReasonDialog.selectQuickPick hides
 * the quick picks and shows the reason field filled with that text, and any exception is logged
 * rather than thrown.
 */
package com.quanolin.psoho;

import android.view.View;

class DataEntryErrorListener implements android.view.View.OnClickListener
{
	final ReasonDialog parentClass;

	DataEntryErrorListener(ReasonDialog containerObject) 
	{
		parentClass = containerObject;
	}

	public void onClick(View view) 
	{
		AppUtils.logMessage(3, "STARTING: QPListener1", parentClass.context);
		try
		{
			parentClass.selectQuickPick("Data entry error");
		}
		catch (Exception e)
		{
			AppUtils.logMessage(3, "EXCEPTION.QPListener1: " + e.toString(), parentClass.context);
			e.printStackTrace();
		}
	}
}
