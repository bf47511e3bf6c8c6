package com.quanolin.psoho;

import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

/******************************************************/
/**
 * This Handler shows the collected events once the background scan of the
 * events folder is finished and closes the progress dialog
 */
class EventsHandler extends Handler 
{
	final EventsDialog dialog;
	EventsHandler(EventsDialog dialogIn)
	{
		dialog=dialogIn;
	}
	/**
	 * Runs on the thread that created the dialog. If the view lookup or setText throws, the
	 * exception is logged and dismiss is skipped.
	 */
	@Override
	public void handleMessage(Message msg) 
	{
		AppUtils.logMessage(3,"STARTING: handleMessage",dialog.context);       
		try
		{
		    TextView eventsListView=(TextView) dialog.findViewById(1000);
		    eventsListView.setText(Html.fromHtml(dialog.eventsText.toString()));   	    
		    dialog.progressDialog.dismiss();
		}
		catch(Exception e)
		{
			AppUtils.logMessage(3,"EXCEPTION: "+e.toString(), dialog.context);
			e.printStackTrace();
		}			 
	}
}
