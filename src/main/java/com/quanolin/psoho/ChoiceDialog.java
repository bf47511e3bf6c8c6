/*
 * Builds a modal choice dialog inside a scroll view: one styled button for each entry of an
 * ordered map, plus optional Clear and Close buttons. Button ids start at 1000 and follow map
 * order. ChoiceClickListener turns the clicked id back into the entry and reports, through
 * callback, the part of its value before "|", while the button shows the part after it. Clear
 * reports an empty string, and Close or (with cancelOnBack) the back key reports "[CANCEL]"; each
 * of these paths then dismisses the dialog. The caller must set theme, and may set title,
 * description, dialogWidth and the show flags, before the dialog is shown, because onCreate reads
 * them only once.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/***************************************************************************/
/* this dialog handles the "choice mode" type dialogs                      */
/***************************************************************************/

public class ChoiceDialog extends Dialog
{
	/**
	 * The constructor does not set this, so the caller must assign it before showing the dialog.
	 * onCreate reads portrait and dialogBackgroundColor from it and passes it to every AppUtils
	 * builder.
	 */
	public QueryRecord theme;
	
	/**
	 * dialogWidth is the base for every width built in onCreate: 90, 85, 50 or 35 percent of it,
	 * depending on theme.portrait.
	 */
	public int dialogWidth=400; public int dialogHeight=400;
	/**
	 * Shown in the title section. It is also checked case-insensitively for "site" to decide
	 * whether test or playground choices get the practice note.
	 */
	public String title="dialog title";
	/**
	 * Parsed as HTML and enlarged with <big>. An empty string drops the description row and puts a
	 * 10 by 10 spacer in its place.
	 */
	public String description="dialog desc";
	/**
	 * The iteration order of this map is the button order, and it must not change while the dialog
	 * is open, because ChoiceClickListener walks the same iterator to the position given by the
	 * button id. Each value is either a plain string or "code|label".
	 */
	LinkedHashMap choices=new LinkedHashMap();
	public boolean showClose=true; //set to false to hide the close button
	public boolean showClear=false; //default to not show clear, set to true to show
	public boolean cancelOnBack=false; //set to true to cancel the dialog with the back key
	/**
	 * Only the "pageBackgroundColor" key is read here. When present, it colours both the outer
	 * layout and the choice list in place of theme.dialogBackgroundColor.
	 */
	public LinkedHashMap pageProperties=new LinkedHashMap();
	
	private Context context;
	/**
	 * Receives a choice code, "" from Clear, or "[CANCEL]" from Close or the back key.
	 */
	ResultCallback callback;	

    public ChoiceDialog(Context contextIn, String instr1, ResultCallback callbackIn, LinkedHashMap choicesIn, boolean cancelOnBackIn, LinkedHashMap pagePropertiesIn)
    {        
    	// Applies the R.style.ThemeDialogCustom style. The constructor only stores its arguments;
    	// all views are built later, in onCreate.
    	super(contextIn, R.style.ThemeDialogCustom);
    	this.context=contextIn;
        this.callback = callbackIn; //set the passed in callback interface
        this.choices=choicesIn;
        this.cancelOnBack=cancelOnBackIn;
        this.pageProperties=pagePropertiesIn;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 
        //keep the keyboard hidden
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
        try
        {     
            //set content and width for content
            LinearLayout overallLayout=new LinearLayout(context);
                overallLayout.setOrientation(LinearLayout.VERTICAL);
                // For example, with a width of 400 the layout is 360 when theme.portrait is true
                // and 200 otherwise.
                if(theme.portrait) overallLayout.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth*9/10, LinearLayout.LayoutParams.WRAP_CONTENT)); //9/10ths of dialog
                else overallLayout.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth*5/10, LinearLayout.LayoutParams.WRAP_CONTENT)); //5/10ths of dialog
                overallLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		        if(this.pageProperties.containsKey("pageBackgroundColor"))
			    {
			        overallLayout.setBackgroundColor(AppUtils.parseFillColor(context, this.pageProperties.get("pageBackgroundColor").toString(), Color.WHITE));
			    }
			    else
			    {
			        overallLayout.setBackgroundColor(theme.dialogBackgroundColor);
			    }
                
            // Must run before setContentView at the end of onCreate, because Android rejects
            // window features requested after content is set. The visible heading comes from
            // createTitleSection instead.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            
                // The fifth argument follows the same split as the layout width: 90 in portrait
                // and 50 otherwise.
                if(theme.portrait) overallLayout.addView(AppUtils.createTitleSection(context, theme, title, dialogWidth, 90, false, false));
                else overallLayout.addView(AppUtils.createTitleSection(context, theme, title, dialogWidth, 50, false, false));
                
                overallLayout.addView(AppUtils.createSizedLayout(context,10,10));
                
                if(description.length()>0)
                {
		            LinearLayout descriptionLayout=new LinearLayout(context);
		                descriptionLayout.setPadding(10,5,10,5);
		                descriptionLayout.setOrientation(LinearLayout.HORIZONTAL);
		            
		                TextView descriptionView=new TextView(context);
		                    descriptionView.setGravity(Gravity.LEFT);
		                    descriptionView.setTextColor(Color.BLACK);
		                    String htmlDescription=description;
		                    descriptionView.setText(Html.fromHtml("<big>"+htmlDescription+"</big>"));
		                descriptionLayout.addView(descriptionView,descriptionLayout.getChildCount()); //add (to the last position) the TextView that shows the description
	                overallLayout.addView(descriptionLayout);
                }
                else overallLayout.addView(AppUtils.createSizedLayout(context,10,10));                	                
                
                //one row with a button for each choice
	            LinearLayout slideLinearLayout=new LinearLayout(context);                        
		            slideLinearLayout.setOrientation(LinearLayout.VERTICAL);
		            // The choice list repeats the outer layout's width and background rules so
		            // that it fills the same area.
		            if(theme.portrait) slideLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth*9/10, LinearLayout.LayoutParams.WRAP_CONTENT)); //9/10ths of dialog
		            else slideLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth*5/10, LinearLayout.LayoutParams.WRAP_CONTENT)); //5/10ths of dialog
		            slideLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		            	if(this.pageProperties.containsKey("pageBackgroundColor"))
					    {
					        slideLinearLayout.setBackgroundColor(AppUtils.parseFillColor(context, this.pageProperties.get("pageBackgroundColor").toString(), Color.WHITE));
					    }
					    else
					    {
					        slideLinearLayout.setBackgroundColor(theme.dialogBackgroundColor);
					    }            

		                // Choice buttons get ids 1000, 1001, 1002 and so on, in map order.
		                // ChoiceClickListener subtracts 1000 from the clicked id and advances the
		                // map iterator that many times plus one, so the third entry (id 1002)
		                // gives index 2 and three steps.
		                int buttonIdCounter=1000;		                
		        		//request an iterator over the collection of name value pairs
		                Iterator localIterator = choices.entrySet().iterator(); 
		    			int loopLimit=0;
		    			while (localIterator.hasNext())
		    			{
		    				@SuppressWarnings("unchecked")
		    				Map.Entry me = (Map.Entry)localIterator.next(); //retrieve the next name value pair
		    						// toString is used because the map is raw. A value "A1|Site A"
		    						// splits into the code "A1", which a click returns, and the
		    						// label "Site A", which the button shows.
		    						String xObjectStr=me.getValue().toString(); //the value may be code|label
					        	
						        	LinearLayout choiceRowLinearLayout=new LinearLayout(context);
						        	choiceRowLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
						        	choiceRowLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
					                // Each row is 85 percent of dialogWidth in portrait and 35
					                // percent otherwise, e.g. 340 or 140 for 400. The button
					                // inside gets the same width.
					                if(theme.portrait) choiceRowLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth*85/100, LinearLayout.LayoutParams.WRAP_CONTENT));
					                else choiceRowLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth*35/100, LinearLayout.LayoutParams.WRAP_CONTENT));
				                      	    
					        			Button okButton = null;
					        			// Only the text after the first "|" is displayed. A value
					        			// without "|" is shown whole, and ChoiceClickListener then
					        			// returns it whole as well.
					        			if(xObjectStr.contains("|")) xObjectStr=xObjectStr.split("\\|")[1];
					        			//mark test sites as practice sites
					        			if((xObjectStr.toLowerCase().contains("test")||xObjectStr.toLowerCase().contains("playground"))&&(title.toLowerCase().contains("site")))
					        			{ 
					        				// This note, with its HTML line break and bold tags,
					        				// is appended only to labels that contain "test" or
					        				// "playground" in a dialog whose title contains
					        				// "site", all compared in lower case.
					        				xObjectStr+="<br></b>Use this site for training/practice.<b>";
					        				
					        			}
					        			// Both branches build the button with the current counter
					        			// and then increment it, so the ids stay consecutive
					        			// whatever theme.portrait is.
					        			if(theme.portrait)
					        			{
								    	    okButton = AppUtils.createStyledButton(context, theme, dialogWidth*85/100, 0, buttonIdCounter, xObjectStr, false, true, false);            	
								    	    buttonIdCounter+=1;
					        			}
					        			else
					        			{
						    	    	    okButton = AppUtils.createStyledButton(context, theme, dialogWidth*35/100, 0, buttonIdCounter, xObjectStr, false, true, false);            	
						    	    	    buttonIdCounter+=1;
					        			}
					        	    
						        			okButton.setGravity(Gravity.CENTER); 
						    	    
						    	        // Each button gets a new listener bound to this dialog.
						    	        // Which choice was clicked is worked out from the view id
						    	        // alone.
						    	        okButton.setOnClickListener(new ChoiceClickListener(this));
							    	    choiceRowLinearLayout.addView(okButton);
						    	    // Adding at getChildCount appends, so rows appear in map
						    	    // order, each followed by a 20 by 20 spacer.
						    	    slideLinearLayout.addView(choiceRowLinearLayout,slideLinearLayout.getChildCount());
						    	    slideLinearLayout.addView(AppUtils.createSizedLayout(context,20,20));
		    						loopLimit++;
		    			}
	    			/***************************************************************************************************************/
	                slideLinearLayout.addView(AppUtils.createSizedLayout(context,15,15));
	                //CLEAR AND CLOSE
					   LinearLayout buttonRow=AppUtils.createLinearLayout(context,"hor",0,0,Gravity.CENTER,0,0);
	                   // Clear is hidden by default. When shown, it comes first in the row,
	                   // followed by a 25 by 25 gap before Close.
	                   if(showClear)
	                   {
							LinearLayout clearLinearLayout = new LinearLayout(context);
							   clearLinearLayout.setGravity(Gravity.CENTER);
							// Service buttons get id 0, outside the 1000-based range used by the
							// choice buttons, and each has its own listener.
							Button clearButton = AppUtils.createStyledButton(context, theme, 0, 0, 0, AppUtils.localizeLabel(context, theme, "Clear", 0, "", false), AppUtils.DIALOG_SERVICE_BUTTONLABELBOLD, AppUtils.DIALOG_SERVICE_BUTTONSTYLED, true);							    	    
							    clearButton.setGravity(Gravity.CENTER);
							    clearButton.setOnClickListener(new ChoiceClearListener(this));									    	    
						    clearLinearLayout.addView(clearButton);
					    buttonRow.addView(clearLinearLayout); 
					    buttonRow.addView(AppUtils.createSizedLayout(context,25,25));
	                   }

					   // Close is shown by default and reports "[CANCEL]" through
					   // ChoiceCancelListener.
					   if(showClose)
					   {
						   LinearLayout closeLinearLayout = new LinearLayout(context);
						      closeLinearLayout.setGravity(Gravity.CENTER);							                 
						    Button closeButton = AppUtils.createStyledButton(context, theme, 0, 0, 0, AppUtils.localizeLabel(context, theme, "Close", 0, "", false), AppUtils.DIALOG_SERVICE_BUTTONLABELBOLD, AppUtils.DIALOG_SERVICE_BUTTONSTYLED, true);							    	    
						    closeButton.setGravity(Gravity.CENTER);				    
						    closeButton.setOnClickListener(new ChoiceCancelListener(this));
					   	 closeLinearLayout.addView(closeButton);
				   buttonRow.addView(closeLinearLayout);
	                   }
			slideLinearLayout.addView(buttonRow);
	        overallLayout.addView(slideLinearLayout);
	        LinearLayout bottomSpacerLinearLayout=new LinearLayout(context);
	        	bottomSpacerLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(20, 20));
	        overallLayout.addView(bottomSpacerLinearLayout);
            
		//MAIN layout		
	    ScrollView scrollView=new ScrollView(context);
	    scrollView.addView(overallLayout);
	    setContentView(scrollView);
	    setTitle(this.title);          
        }
        catch(Exception ex)
        {
        	// Any failure while building is printed and shown as a short toast. If it happens
        	// before setContentView, the dialog is left without the built content.
        	ex.printStackTrace();
        	Toast.makeText(context, "EXCEPTION 000a11: "+ex.toString(), Toast.LENGTH_SHORT).show();  
        }    	
    }
    /**
     * Never calls the superclass handler: it returns false for back, home and call, and true for
     * any other key. With cancelOnBack set, back first reports "[CANCEL]" and dismisses the
     * dialog; without it, back only returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean leavePresentDialogItactive=true;
    	if((cancelOnBack)&&(keyCode == KeyEvent.KEYCODE_BACK)) //back key cancels the dialog
		{
    		callback.onResult("[CANCEL]");
            dismiss();
            leavePresentDialogItactive=false;
		}
    	else
    	{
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
    	}
		return leavePresentDialogItactive;
	}
}
