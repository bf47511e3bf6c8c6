/*
 * Lists today's recorded events in a modal dialog while a background thread collects them.
 * onCreate runs first and builds the title, an HTML description, an empty TextView with id 1000
 * and an OK button. onAttachedToWindow then shows a non-cancelable progress dialog and starts run
 * on a new thread. run scans today's events folder, appends each humanlog entry as HTML to
 * eventsText, and then sends an empty message to an EventsHandler. On the handler's thread, that
 * handler puts eventsText into the id 1000 view and dismisses the progress dialog.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

/**
 * Implements Runnable so that the dialog itself is the body of the collecting thread started in
 * onAttachedToWindow.
 */
public class EventsDialog extends Dialog implements Runnable
{
	public int dialogWidth=400; public int dialogHeight=400;
	public String title="dialog title";
	public String description="dialog desc";
	/**
	 * Written only by run on the worker thread and read by EventsHandler. The message is sent
	 * after the last append, so the read follows all writes.
	 */
	StringBuilder eventsText = new StringBuilder();
	
	Context context;
	public QueryRecord theme;
	/**
	 * Receives "[OK]" from the OK button through OkClickListener.
	 */
	StringCallback callback;
	/**
	 * Replaced in onAttachedToWindow by the dialog that ProgressDialog.show displays. That
	 * displayed instance is the one EventsHandler dismisses.
	 */
	ProgressDialog progressDialog;    
	
	public EventsDialog(Context context, String instr1, StringCallback callbackIn, QueryRecord inTheme)
    {        
        super(context,R.style.ThemeDialogCustom);
        this.context=context;
        theme=inTheme;
        progressDialog = new ProgressDialog(this.context);
        this.callback = callbackIn; //set the passed in callback interface
    }
	@Override
	public void onAttachedToWindow()
	{
	    super.onAttachedToWindow();   
	    // It has an empty title and message, is indeterminate and is not cancelable, so it stays
	    // up until EventsHandler dismisses it after the scan.
	    progressDialog = ProgressDialog.show(this.context, "", "", true,false);
	    //collect the events in the background, see run()
	    Thread thread = new Thread(this);
	    thread.start();
	}
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);    
        try
        {       
            //set content and width for content
            LinearLayout overallLayout=new LinearLayout(context);
            overallLayout.setOrientation(LinearLayout.VERTICAL);
            // 90 percent of dialogWidth, e.g. 360 for 400.
            overallLayout.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth*90/100, LinearLayout.LayoutParams.WRAP_CONTENT));            
            overallLayout.setBackgroundColor(theme.dialogBackgroundColor);
            overallLayout.setGravity(Gravity.CENTER);
            
            // Requested before setContentView at the end of onCreate, which Android requires for
            // window features.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        
	            overallLayout.addView(AppUtils.createTitleSection(context, theme, title, dialogWidth, 90, false, false));
	            
	            overallLayout.addView(AppUtils.createSizedLayout(context,10,10));
	            
	            //create a row that will contain the description
	            {
		            LinearLayout descriptionLayout=new LinearLayout(context);
		                descriptionLayout.setPadding(10,5,10,5);
		                descriptionLayout.setOrientation(LinearLayout.HORIZONTAL);
		                descriptionLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		            
		                TextView descriptionView=new TextView(context);
		                    descriptionView.setGravity(Gravity.LEFT);
		                    descriptionView.setTextColor(theme.textColor);
		                    // Parsed as HTML. Unlike ChoiceDialog, there is no empty check here,
		                    // so this row is always added.
		                    descriptionView.setText(Html.fromHtml(description));
		                descriptionLayout.addView(descriptionView);
	                overallLayout.addView(descriptionLayout);
	            }	       	            
	            
	            overallLayout.addView(AppUtils.createSizedLayout(context,15,15));
	            
	            //EVENT LIST
	            {
	            	TextView eventsListView = new TextView(context);
	                eventsListView.setPadding(10, 10, 10, 10); //(int left, int top, int right, int bottom)
	                // EventsHandler finds this view by id 1000 to fill in the collected text;
	                // until then the view is empty.
	                eventsListView.setId(1000);
	                eventsListView.setTextColor(theme.textColor);
		            overallLayout.addView(eventsListView);
	            }
	            
	            overallLayout.addView(AppUtils.createSizedLayout(context,15,15)); 
	            
	            LinearLayout buttonRow = new LinearLayout(context);    
	            	buttonRow.setPadding(0, 10, 0, 10); //(int left, int top, int right, int bottom)
	                buttonRow.setOrientation(LinearLayout.HORIZONTAL);
	                buttonRow.setGravity(Gravity.CENTER); 
	                buttonRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	                Button okButton=new Button(context);
	                	okButton.setGravity(Gravity.CENTER);
		                SpannableStringBuilder ssb = null;
		                ssb = new SpannableStringBuilder(AppUtils.formatHtml("OK",AppUtils.DIALOG_SERVICE_TEXTLABELSIZE,AppUtils.DIALOG_SERVICE_TEXTLABELSIZE_PERCENTAGE,true));
		                okButton.setText(ssb);
		                okButton.setTextColor(Color.BLUE);
		                // Clicking OK reports "[OK]" through callback and dismisses the dialog.
		                okButton.setOnClickListener(new OkClickListener(this));
		            buttonRow.addView(okButton);
		         overallLayout.addView(buttonRow);
      	        	 
		ScrollView scrollView=new ScrollView(context);
		scrollView.addView(overallLayout);
		setContentView(scrollView);
	    }
        catch(Exception e)
    	{
        		AppUtils.logMessage(3,"EXCEPTION: " + e.toString(), context);
        		e.printStackTrace();
    	}
    }
    /**
     * Never calls the superclass handler: back, home and call return false, and any other key
     * returns true.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent e) 
    {
		boolean leavePresentDialogItactive=true;
		if (keyCode == KeyEvent.KEYCODE_BACK)//disable the back key
		{
			leavePresentDialogItactive=false;
		} 
		if (keyCode == KeyEvent.KEYCODE_HOME)//disable the home key
		{
			leavePresentDialogItactive=false;
		}		
		if (keyCode == KeyEvent.KEYCODE_CALL)//disable the call key
		{
			leavePresentDialogItactive=false;
		}
		return leavePresentDialogItactive;
	}
    /**
     * EventsHandler calls the no-argument Handler constructor at construction time, so the handler
     * is bound to the Looper of the thread that builds the dialog. Messages from run are therefore
     * handled on that thread.
     */
    private Handler handler = new EventsHandler(this); 
    @Override
    public void run() 
    {
	    // Runs on the worker thread. It only builds eventsText and leaves all view changes to the
	    // handler.
	    AppUtils.logMessage(3,"STARTING: run",context);        
    	try
    	{   
    			int count=0;       	
	        	//go through the local "events" folder of the current date stamp, get the humanlog from each event file
	        	String distinctEventsFoldername=AppUtils.getStoragePath(context) + "/events";	        	

	        	// dateStamp both names today's subfolder and is printed in front of every listed
	        	// event.
	        	String dateStamp=AppUtils.currentDateString(theme, 0, false, false); 
	        	// Creating the folder first means a day with no events yet lists an empty
	        	// directory.
	        	AppUtils.createDirIfNotExists(context, distinctEventsFoldername+"/"+dateStamp);

		    	File distinctEventsFile = new File(distinctEventsFoldername+"/"+dateStamp);
		        File[] list = distinctEventsFile.listFiles();
		        for( File f : list )
		        {      
		            if( f.isFile() )
		            { 			            	
		                String fileName = f.getName();
		                // The extension test ignores case, so "0915.XCC" counts too. Other files
		                // and subfolders are skipped.
		                if(fileName.toLowerCase().endsWith(".xcc"))
		                {		                	
		                	String content=AppUtils.readTextFile(context,f.getAbsolutePath(),true);
		                	// 10 is the length of the search text, so the start points just past
		                	// the opening quote, e.g. a match at offset 40 gives 50. When the text
		                	// is missing, indexOf gives -1, the start becomes 9, and the loop test
		                	// below fails.
		                	int stringStartPos=0; stringStartPos=content.indexOf("humanlog=\"")+10;
		                	// A file holds every event of its minute, so each humanlog in it is shown.
		                	while(stringStartPos>=10)
		                	{
		                	String humanLog=content.substring(stringStartPos);
		                	// The file name is the HHmm the events were written in, shown as the
		                	// time, e.g. "0915.xcc" gives "09:15". The log text runs up to the
		                	// next double quote. The
		                	// &nbsp; entities are used because the result is rendered as HTML.
		                	String humanOutputLog=dateStamp + " " + fileName.substring(0,2) + ":" + fileName.substring(2,4) + "&nbsp;&nbsp;&nbsp;" + humanLog.substring(0,humanLog.indexOf("\""));
	                        // Two HTML line breaks separate the entries.
	                        eventsText.append(humanOutputLog + "<br><br>");		                    
		                    count++;
		                	// The next search starts inside the value just read, so each humanlog
		                	// is found once. After the last one, the start is 9 again and the loop
		                	// ends.
		                	stringStartPos=content.indexOf("humanlog=\"",stringStartPos)+10;
		                	}
		                }
		            }
		        }	        	
	        	AppUtils.logMessage(3,"count: " + count,context);
	        	// Reached only when the scan finishes. After an exception, the handler shows
	        	// whatever was appended before it.
	        	if(eventsText.length()==0) eventsText.append("No events recorded yet for today");
    	}
		catch(Exception e)
		{
			AppUtils.logMessage(3,"EXCEPTION.run: "+e.toString(), context);
			e.printStackTrace();
		}	 

    	try
    	{		
    		// Sent after the scan whether it succeeded or failed, so the handler still dismisses
    		// the progress dialog after a failed scan.
    		handler.sendEmptyMessage(0);
    	}
		catch(Exception e)
		{    
			AppUtils.logMessage(3,"EXCEPTION.z: "+e.toString(), context);
		}	            	
    }
}
