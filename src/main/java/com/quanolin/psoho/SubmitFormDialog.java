/*
 * Asks the user to confirm submitting a completed form. The constructor only stores the callback,
 * the QueryRecord and the page parameters; onCreate then builds a vertical layout with a title, a
 * fixed question and one row holding an OK/Yes button and a Cancel/No button. Each button's
 * listener sends its code to callback and dismisses the dialog, so the caller learns the answer
 * only through FormActionCallback. title and dialogWidth are read only in onCreate, so they must
 * be set before the dialog is first shown.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.LinkedHashMap;

public class SubmitFormDialog extends Dialog {
	
	private Context context;
	/**
	 * Package-private so OkClickListener2 and CancelClickListener2 can reach it; it must be
	 * non-null by the time a button is clicked, since both listeners call it directly.
	 */
	FormActionCallback callback;
	
	/**
	 * Read only while onCreate builds the views, so changing it after the dialog is first created
	 * does not resize anything already shown.
	 */
	public int dialogWidth = 400;
	public int dialogHeight = 400;
	public String title = "dialog title";
	public String description = "dialog desc";

	public QueryRecord survey;    			    				

	/**
	 * The constructor replaces this with the caller's map; only the "pageBackgroundColor" key is
	 * read, and a null map would throw at containsKey in onCreate.
	 */
	public LinkedHashMap pageParams = new LinkedHashMap();
	
    /**
     * syncsurvey must be non-null, because onCreate reads its portrait, autoSync and
     * dialogBackgroundColor fields without checks.
     */
    public SubmitFormDialog(Context context, String incomingcode, FormActionCallback calledBackFrom, QueryRecord syncsurvey, LinkedHashMap parameters) {
        super(context, R.style.ThemeDialogCustom);
        this.context = context;
        callback = calledBackFrom;
        survey = syncsurvey;
        pageParams = parameters;
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout rlout = new LinearLayout(context);
		rlout.setOrientation(LinearLayout.VERTICAL); 
		if (survey.portrait) {
			// survey.portrait picks 90% or 50% of dialogWidth, which is 360 or 200 with the default
			// 400. The title, text row and button row use the same percentage, so keep them in
			// step.
			rlout.setLayoutParams(new LayoutParams(dialogWidth * 90 / 100, LayoutParams.WRAP_CONTENT));
		} else {
			rlout.setLayoutParams(new LayoutParams(dialogWidth * 50 / 100, LayoutParams.WRAP_CONTENT));
		}
		// A page-supplied "pageBackgroundColor" takes precedence over
		// survey.dialogBackgroundColor; the string is handed to AppUtils.parseFillColor along with
		// 0xffffffff.
		if (pageParams.containsKey("pageBackgroundColor")) {
			rlout.setBackgroundColor(AppUtils.parseFillColor(context, ((String) pageParams.get("pageBackgroundColor")).toString(), 0xffffffff));
		} else {
			rlout.setBackgroundColor(survey.dialogBackgroundColor);
		}
		
		// Window features must be requested before content is added, and setContentView only runs
		// at the end of this method, so this call has to stay ahead of it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		if (survey.portrait) {
			rlout.addView(AppUtils.createTitleSection(context,survey, title, dialogWidth, 90,false,false));
		} else {
			rlout.addView(AppUtils.createTitleSection(context,survey, title, dialogWidth, 50,false,false));
		}
		
		rlout.addView(AppUtils.createSizedLayout(context, 10, 10));
				
		LinearLayout hl0;
		if (survey.portrait) {	
			hl0 = AppUtils.createLinearLayout(context, "hor", dialogWidth * 90 / 100, 0, Gravity.LEFT, 0, 0);
		} else {
			hl0 = AppUtils.createLinearLayout(context, "hor", dialogWidth * 50 / 100, 0, Gravity.LEFT, 0, 0);
		}
		
		TextView mon = new TextView(context);
		mon.setPadding(25, 0, 25, 0);
		mon.setTextColor(Color.BLACK);		
		mon.setText(Html.fromHtml("<big>"+"You have completed this form. Would you like to submit it?"+"</big>"));
		hl0.addView(mon);
		rlout.addView(hl0);
		
		rlout.addView(AppUtils.createSizedLayout(context, 30, 30));
					
		
		// The body runs exactly once, producing the single row that holds both buttons.
		for (int i = 0; i<1; i++) {
			
			LinearLayout hl2a = new LinearLayout(context);
			hl2a.setOrientation(LinearLayout.HORIZONTAL);
		    hl2a.setGravity(Gravity.CENTER);
		    
		    if (survey.portrait) {				
				hl2a.setLayoutParams(new LayoutParams(AppUtils.percentOf(dialogWidth,90), LayoutParams.WRAP_CONTENT));
			} else {
				hl2a.setLayoutParams(new LayoutParams(AppUtils.percentOf(dialogWidth,50), LayoutParams.WRAP_CONTENT));
			}
			
			LinearLayout hl2aa = AppUtils.createLinearLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);
		    Button okButton = new Button(context);
		    okButton.setGravity(Gravity.CENTER);			    
		    
			// With survey.autoSync the labels read Yes and No, otherwise OK and Cancel; either way
			// the listeners send "[OK]" and "[CANCEL]", so the caller sees the same codes.
			if (survey.autoSync) {
				okButton.setText(AppUtils.formatHtml("&nbsp;Yes&nbsp;",AppUtils.demoModeEnabled,AppUtils.auditEnabled,true));				
			} else {				
				okButton.setText(AppUtils.formatHtml("OK",AppUtils.demoModeEnabled,AppUtils.auditEnabled,true));
			}
			
		    okButton.setTextColor(Color.BLUE);			   
		    // The listener keeps a reference to this dialog and reads callback only when clicked.
		    okButton.setOnClickListener(new OkClickListener2(this));
		    hl2aa.addView(okButton);
		    hl2a.addView(hl2aa);
		    
		    // Spacer between the OK and Cancel button groups inside the centered row.
		    hl2a.addView(AppUtils.createSizedLayout(context, 15, 15));
		        
		    LinearLayout cancelButtonLayout = AppUtils.createLinearLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);
		   
    		Button cancelButton = new Button(context);
    		
    		if (survey.autoSync) {
    			cancelButton.setText(AppUtils.formatHtml("&nbsp;&nbsp;No&nbsp;&nbsp;",AppUtils.debugLogging,AppUtils.autoSyncEnabled,true));
    		} else {    			
    			cancelButton.setText(AppUtils.formatHtml("Cancel",AppUtils.debugLogging,AppUtils.autoSyncEnabled,true));
    		}
    		cancelButton.setGravity(Gravity.CENTER);          		
    		cancelButton.setTextColor(Color.BLUE);		    
		    cancelButton.setOnClickListener(new CancelClickListener2(this));
		    cancelButtonLayout.addView(cancelButton);
		    hl2a.addView(cancelButtonLayout);
		          
		    rlout.addView(hl2a);
		}	
			
		rlout.addView(AppUtils.createSizedLayout(context, 30, 30));	

		// Set last, after every child has been added to rlout, which becomes the whole content of
		// the window.
		setContentView(rlout);		
				
	}
	
    /**
     * Returning true marks every other key as handled here; back, home and call return false, so
     * this method does not consume them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL ) {
            return false;
        }
        return true;  
    }
    
}
