/*
 * Password-change dialog built in code, with a masked password box, a red message line and an OK
 * button, styled from pageConfig and the attributes map. OK goes to SubmitPasswordClickListener,
 * which checks the input, stores "userId|transformed password" in result and starts run() on a new
 * thread. run() swaps result for the server reply or an error text and signals
 * UpdatePasswordHandler. The handler either saves the new password locally and calls submit, or
 * calls showError. The result string and the busy flag are the state these steps share.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

public class UpdatePasswordDialog extends Dialog implements Runnable {
	/**
	 * Must be set before show(). onCreate reads pageConfig.portrait on every path, and if it is
	 * null, onCreate only logs the exception and sets no content.
	 */
	public QueryRecord pageConfig;
	public int width = 400;
	public int height = 400;
	public String title = "dialog title";
	public String description = "dialog desc";
  	/**
  	 * Empty when idle, then "userId|transformed password", then the server reply or an error text
  	 * that showError displays. While it is non-empty, OK clicks are ignored.
  	 */
  	public String result = "";
  	public LinkedHashMap attributes = new LinkedHashMap();
  	String userId = "";
	/**
	 * Set when a request starts; the failure paths in run() and the handler clear it so OK works
	 * again.
	 */
	public boolean busy = false;
	private ResultCallback3 callback;
	Context context;
	/**
	 * Built at construction, so it posts to the constructing thread's Looper, and handleMessage
	 * runs there rather than on run()'s worker thread.
	 */
	private Handler handler = new UpdatePasswordHandler(this);

	public UpdatePasswordDialog(final Context context, String title, ResultCallback3 callback, boolean busy, final LinkedHashMap attributes, final String userId) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.callback = callback;
		this.attributes = attributes;
		this.userId = userId;
	}
	
	/**
	 * Shows result as the body of a MessageDialog titled "Error". Its FormAlertResultListener
	 * empties result when the user answers, which lets OK submit again. The handler clears busy
	 * before calling this.
	 */
	protected void showError(){
		//takes result and creates an alert dialog with that message
		MessageDialog dialog = new MessageDialog(context, AppUtils.currentDateString(pageConfig,0,true,false), new FormAlertResultListener(this), pageConfig, attributes);
		dialog.width = width;
		dialog.width = Math.round(width);
		dialog.title = AppUtils.localizeLabel(context, pageConfig, "Error",0,"",false);
		dialog.description = result;
		dialog.show();
	}
	
	/**
	 * Final step after a successful update: reports "[OK]|" plus the trimmed text of box 1000,
	 * e.g. "[OK]|Abcdefg1", then closes the dialog. The callback gets the typed password, not the
	 * transformed one sent to the server.
	 */
	protected void submit(){

		String currentPin = ((EditText)findViewById(1000)).getText().toString().trim();
		
		callback.onResult("[OK]" + "|" + currentPin);
		this.dismiss();  	
		
	}
	
    /**
     * Builds the view tree. Ids 300023 (message line) and 1000 (password box) are how the submit
     * listener and submit() find these views later. Any exception is only logged and leaves the
     * dialog without content.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         TextView tv = null;
         AppUtils.logMessage(3,"STARTING: DialogUpdatePW.onCreate",context);
		 try{
				LinearLayout homeLayout = new LinearLayout(context);
				homeLayout.setOrientation(LinearLayout.VERTICAL);
				// 90% of width: 360 at the default 400.
				homeLayout.setLayoutParams(new LinearLayout.LayoutParams(width*90/100, LinearLayout.LayoutParams.WRAP_CONTENT));
				if(attributes.containsKey("pageBackgroundColor")){
					homeLayout.setBackgroundColor(AppUtils.parseFillColor(context,attributes.get("pageBackgroundColor").toString(),Color.WHITE));
				}else{
					// Without attribute colours, the fallback colours come from pageConfig's
					// dialogBackgroundColor and textColor fields.
					homeLayout.setBackgroundColor(pageConfig.dialogBackgroundColor);
				}
				homeLayout.setGravity(Gravity.CENTER);
				// Android requires window features to be requested before setContentView, which
				// comes at the end of this method.
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				//add title to layout
				LinearLayout titleLayout = AppUtils.createTitleSection(context, pageConfig,title, width, 90, false, true);
				homeLayout.addView(titleLayout);
				homeLayout.addView(AppUtils.createSizedLayout(context, 10, 10));
				//add description to layout
				LinearLayout descLayout = new LinearLayout(context);
				descLayout.setPadding(10, 5, 10, 5);
				descLayout.setOrientation(LinearLayout.HORIZONTAL);
				tv = new TextView(context);
				tv.setGravity(Gravity.LEFT);
				tv.setTextColor(Color.RED);
				// The same red line later shows the submit listener's validation messages.
				tv.setText(Html.fromHtml(description));
				tv.setId(300023);
				descLayout.addView(tv);
				homeLayout.addView(descLayout);
				
				//===add input boxes to layout
				final EditText txtCell = new EditText(context);
				final EditText txtZip = new EditText(context);
				int hWidth = width;
				
				//attach filters
				InputFilter[] textboxFilters;
				textboxFilters = new InputFilter[1];
				// Caps the password at 50 characters.
				textboxFilters[0] = new InputFilter.LengthFilter(50);
				
				//add password input box
				hWidth = width*35/100;
				// Width is 35% of width, or 85% when pageConfig.portrait. At 400 that is 140 or
				// 340.
				if(pageConfig.portrait){
					hWidth = width*85/100;
				}
					
				LinearLayout layout1col = AppUtils.createLinearLayout(context, "vert", hWidth, 0, Gravity.LEFT, 0, 0);
	        	tv = new TextView(context);
	        	tv.setGravity(Gravity.LEFT);
	        	tv.setId(1002);
	        	tv.setText(Html.fromHtml("<big>" + AppUtils.localizeLabel(context,pageConfig,"Create Password",0,"Change Password",false) + "</big>"));
				if(attributes.containsKey("pageFontColor")){
					tv.setTextColor(AppUtils.parseFillColor(context,attributes.get("pageFontColor").toString(),Color.BLACK));
				}else{
					tv.setTextColor(pageConfig.textColor);
				}
	        	layout1col.addView(tv);
	        	homeLayout.addView(layout1col);
	        	
				layout1col = AppUtils.createLinearLayout(context, "vert", hWidth, 0, Gravity.CENTER, 0, 0);
				txtCell.setGravity(Gravity.CENTER);
				txtCell.setId(1000);
				txtCell.setFilters(textboxFilters);
				txtCell.setSingleLine();
				txtCell.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					PasswordTransformationMethod mP = new PasswordTransformationMethod();
					txtCell.setTransformationMethod(PasswordTransformationMethod.getInstance());  
				if(attributes.containsKey("textboxBackColor")){
					txtCell.setBackgroundColor(AppUtils.parseFillColor(context,attributes.get("textboxBackColor").toString(),Color.BLACK));
				}else{
					txtCell.setBackgroundColor(AppUtils.backgroundColor);
				}
				if(attributes.containsKey("textboxFontColor")){
					txtCell.setTextColor(AppUtils.parseFillColor(context,attributes.get("textboxFontColor").toString(),Color.BLACK));
				}else{
					txtCell.setTextColor(Color.BLUE);
				}
				layout1col.addView(txtCell);
				homeLayout.addView(layout1col);

				//====add ok button
				homeLayout.addView(AppUtils.createSizedLayout(context, 30, 30));
				homeLayout.addView(AppUtils.createSizedLayout(context, 30, 30));
				homeLayout.addView(AppUtils.createSizedLayout(context, 30, 30));
				homeLayout.addView(AppUtils.createSizedLayout(context, 30, 30));
       		    LinearLayout buttonLayout = AppUtils.createLinearLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);
          		// A quarter of width: 100 at the default 400.
          		Button saveButton = AppUtils.createStyledButton(context, pageConfig, (width/4), 0, 0, AppUtils.localizeLabel(context,pageConfig,"OK",0,"",false), false, true, true);
          		saveButton.setOnClickListener(new SubmitPasswordClickListener(this));
        		buttonLayout.addView(saveButton);
        		homeLayout.addView(buttonLayout);
				homeLayout.addView(AppUtils.createSizedLayout(context, 30, 30));
 
				setContentView(homeLayout);
            	 
		}catch (Exception ex){
			   AppUtils.logMessage(3,"EXCEPTION.dialoglogin2.oncreate: " + ex.toString(), context);
			   ex.printStackTrace();
  		}
	}
    
    	/**
    	 * Runs on the submit listener's thread. When offline, result becomes a localized "Internet
    	 * required" text; it lacks the "OK|" prefix, so the handler shows it as an error.
    	 */
    	@Override
    	public void run() {
    		
    		AppUtils.logMessage(3,"STARTING.dialogupdatepw.run: ", context);
    		
    		try{
    			if(!AppUtils.isOnline(context,"dialogupdatepw.run")){
    				busy = false;
    				result = AppUtils.localizeLabel(context,pageConfig,"Internet required",0,"",false);	    				
    			}else{
		    		//send the new password to the server
		    		result = AppUtils.updatePassword(context, result);
	    		}
    		}catch(Exception ex){
    				busy = false;
    				AppUtils.logMessage(3,"EXCEPTION.dialogupdatepw.run: " + ex.toString(), context);
    				ex.printStackTrace();
    		}
    		
    		// Sent on every path, including after an exception, so each run ends with exactly one
    		// handler call.
    		handler.sendEmptyMessage(0); 
    		
    	}

}
