/*
 * Builds a modal single-field entry dialog and picks the editor from the constructor arguments. A
 * MaskedEditText is used when maskFormat is "#.#" or "0.0". Otherwise an EditText is set up for
 * multiline text (input type "1"), phone patterns, "000-00-0000", a length limit or a password
 * (input type "6"). Either editor gets view id 1000, which NoteOkClickListener reads back. OK
 * validates the text and reports it; Cancel reports "[CANCEL]" and Clear reports "[CLEARNOTE]".
 * Each goes through callback and then dismisses the dialog. title, description, text and the show
 * flags are read once in onCreate, so they must be set before the dialog is shown.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;

public class NoteEditDialog extends Dialog
{
	/**
	 * dialogWidth sets the layout, title and editor widths. dialogHeight sets the password-mode
	 * minimum height and the multiline box height.
	 */
	public int dialogWidth=400; public int dialogHeight=400;
	public String title="dialog title";
	public String description="dialog desc";
	/**
	 * Initial editor content. When it is not empty, the cursor is placed after it.
	 */
	public String text="";
	/**
	 * "6" turns on passwordMode and makes NoteOkClickListener pass the result through
	 * AppUtils.resolveFieldValue. "1" selects the multiline editor.
	 */
	String inputType="";
	/**
	 * -1 leaves the editor's default text size. The multiline editor never gets this size.
	 */
	private float textSize=12;	
	/**
	 * Set by the constructor when inputType is "6". It keeps the landscape layout at 90 percent
	 * unless the masked editor is used, and it raises the minimum height.
	 */
	public boolean passwordMode=false;
	/**
	 * Both flags are true by default and are read only in onCreate.
	 */
	public boolean showClear=true;
	public boolean showCancel=true;
	/**
	 * Selects the editor: "#.#" or "0.0" give the masked editor, the two phone patterns add a
	 * phone-number formatter, and "000-00-0000" asks for the phone keypad. useMaskedInput rewrites
	 * "0.0" to "#.#".
	 */
	String maskFormat="";
	/**
	 * NoteOkClickListener runs its duplicate-ID check only when this is "subject_id".
	 */
	public String sourceFieldName="";
	/**
	 * Only "pageBackgroundColor" is read; it replaces theme.dialogBackgroundColor on the outer
	 * layout.
	 */
	public LinkedHashMap pageProperties=new LinkedHashMap();

	Context context;        
	private String fieldName;
	/**
	 * Receives the entered text, "[CANCEL]" or "[CLEARNOTE]".
	 */
	NoteCallback callback;
	public QueryRecord theme;
	/**
	 * Kept as text. It limits the input only when AppUtils.isNumeric accepts it, and password mode
	 * falls back to 16 otherwise.
	 */
	public String maxLength;
	
	public NoteEditDialog(Context contextIn, String fieldNameIn, NoteCallback callbackIn, QueryRecord themeIn, String inputTypeIn, 
	                      String maxLengthIn, String maskFormatIn, float textSizeIn, String whoami, LinkedHashMap pagePropertiesIn)
    {        
        super(contextIn, R.style.ThemeDialogCustom);
        this.context=contextIn;
        AppUtils.logMessage(3,"STARTING: DialogBasicNoteEdit.whoami: "+whoami,this.context);
        this.fieldName=fieldNameIn;
        this.callback = callbackIn; //set the passed in callback interface
        
        this.theme=themeIn;
        this.inputType=inputTypeIn;
        // inputTypeIn is compared with equals, so it must not be null.
        if(this.inputType.equals("6")) passwordMode=true;
        this.maxLength=maxLengthIn; 
        this.maskFormat=maskFormatIn;
        this.textSize=textSizeIn;
        this.pageProperties=pagePropertiesIn;
    }
    /**
     * Builds the masked editor with maskFormat as its mask and '#' as its placeholder character.
     * On any exception it logs and returns what was built, which is null if the constructor itself
     * failed.
     */
    private MaskedEditText createMaskedEditText(int dialogWidthPercentage,int viewId)
    {
    	AppUtils.logMessage(3,"STARTING: Get3rdPartyMaskedEditTextRawTextRangeObject",context);    
        MaskedEditText z=null;

		try
		{ 
			z= new MaskedEditText(context, maskFormat, '#');		              
				z.setSingleLine(); 
				z.setTextColor(Color.BLUE);
				// The editor is ten points narrower than the layout percentage, e.g. 80 for a 90
				// percent layout.
				z.setWidth(AppUtils.percentOf(dialogWidth,dialogWidthPercentage-10));
				z.setText(text);
			        if(z.getText().length()>0) z.setSelection(z.getText().length()); //only set cursor position if not zero length
			    z.setId(viewId);
			    if(textSize!=-1) z.setTextSize(textSize); 
			    z.setBackgroundColor(AppUtils.XSTYLE_TEXTBOXBACKCOLOR);
			    z.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			    // Asks for the phone keypad so that digits are entered directly.
			    z.setRawInputType(InputType.TYPE_CLASS_PHONE);
		}
		catch(Exception e)
		{
			AppUtils.logMessage(3,"EXCEPTION.Get3rdPartyMaskedEditTextRawTextRangeObject: "+e.toString(), context);
			e.printStackTrace();
		} 
		return z;
    }
    /**
     * Returns true for "#.#" and "0.0". For "0.0" it also rewrites maskFormat to "#.#", so every
     * later call, and the length check in NoteOkClickListener, sees "#.#" (three characters).
     */
    final boolean useMaskedInput()
    {
    	AppUtils.logMessage(3,"STARTING: Use3rdPartyEditText",context);
        boolean use3rdPartyEditTextLocal=false;
		try
		{
			if(maskFormat.equals("#.#")) use3rdPartyEditTextLocal=true;
			if(maskFormat.equals("0.0")) {use3rdPartyEditTextLocal=true; maskFormat="#.#";} 
		}
		catch(Exception e)
		{
			AppUtils.logMessage(3,"EXCEPTION.Use3rdPartyEditText: "+e.toString(), context);
			e.printStackTrace();
		} 
		return use3rdPartyEditTextLocal;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Default 90%. It becomes 50% when theme.portrait is false and either password mode is off
        // or the masked editor is used. For example, 400 gives 360 or 200.
        int dialogWidthPercentage=90; //use percentage, if necessary
        if((!theme.portrait)&&(!passwordMode)) dialogWidthPercentage=50;
        if((!theme.portrait)&&(passwordMode)&&(useMaskedInput())) dialogWidthPercentage=50;
        LinearLayout overallLayout=new LinearLayout(context);
            overallLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        	overallLayout.setOrientation(LinearLayout.VERTICAL);            
        	// With the default width of 400 and 90 percent, this is 360 wide; the height follows
        	// the content.
        	LinearLayout.LayoutParams okdefWidth90Height0WrapChild=new LinearLayout.LayoutParams(dialogWidth*dialogWidthPercentage/100, LinearLayout.LayoutParams.WRAP_CONTENT);
	        if(passwordMode) 
	        {
	        	AppUtils.logMessage(3,"password mode on",context);
	        	// 95 percent of dialogHeight, e.g. 380 for 400.
	        	overallLayout.setMinimumHeight(dialogHeight*95/100);
	        }
	        overallLayout.setLayoutParams(okdefWidth90Height0WrapChild);
	        if(pageProperties.containsKey("pageBackgroundColor"))
		    {
		        overallLayout.setBackgroundColor(AppUtils.parseFillColor(context, pageProperties.get("pageBackgroundColor").toString(), Color.WHITE));
		    }
		    else
		    {
		        overallLayout.setBackgroundColor(theme.dialogBackgroundColor);
		    }            
        {        
            // Must come before setContentView at the end of onCreate.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
                     
                // Uses the same percentage as the layout so that the title matches the layout's
                // width.
                overallLayout.addView(AppUtils.createTitleSection(context, theme, title, dialogWidth, dialogWidthPercentage, false, false));
            
                //spacing after title
                overallLayout.addView(AppUtils.createSizedLayout(context,20,20));
                
                //this line might help bring up the keyboard below, allowing hint and previous value to be shown in text and dialog becomes a bit shorter
    			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); 
    			
                // The description is parsed as HTML. An empty string skips both the row and the 20
                // by 20 spacer after it.
                if(description.length()>0)
                {
    		            LinearLayout descriptionLayout=new LinearLayout(context);
		                descriptionLayout.setPadding(10,5,10,5);
		                descriptionLayout.setOrientation(LinearLayout.HORIZONTAL);
		                descriptionLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));		            		            
		                TextView descriptionView=new TextView(context);
		                    descriptionView.setGravity(Gravity.LEFT);
		                    descriptionView.setTextColor(theme.textColor);
		                    descriptionView.setText(Html.fromHtml(description));
		                descriptionLayout.addView(descriptionView);
	                overallLayout.addView(descriptionLayout);
	                overallLayout.addView(AppUtils.createSizedLayout(context,20,20));
                }
                
            	LinearLayout	textboxLinearLayout=new LinearLayout(context);
	            		textboxLinearLayout.setGravity(Gravity.CENTER);
	        			textboxLinearLayout.setPadding(10, 5, 10, 5);
	        			// By this point maskFormat is already normalised, so this call gives the
	        			// same answer as any earlier call.
	        			if(useMaskedInput())
	        			{
	        				// The masked editor also takes id 1000, so NoteOkClickListener reads
	        				// either editor the same way.
	        				textboxLinearLayout.addView(createMaskedEditText(dialogWidthPercentage, 1000));
	        			}
	        			else
	        			{
	        		    	EditText virtualText=new EditText(context);
			                AppUtils.logMessage(3,"multiline: " + inputType,context);
					    	// Input type "1" is the multiline case. All other types are single
					    	// line. When theme.portrait is false the box is narrowed to a third of
					    	// dialogWidth, e.g. 133 for 400.
					    	if(!inputType.equals("1"))
					    	{		        	
					    	    virtualText.setSingleLine();
					    	    if(!theme.portrait) textboxLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth/3, LinearLayout.LayoutParams.WRAP_CONTENT));
					    	}
					    	else
					    	{
			                    AppUtils.logMessage(3,"multiline display params getting set here",context);
					    	    //constant height keeps the widget from growing too large
					    	    LinearLayout.LayoutParams matchConstantHeight=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.percentOf(dialogHeight,25));
					    		
					    		textboxLinearLayout.setLayoutParams(matchConstantHeight);
					    		virtualText.setLayoutParams(matchConstantHeight);
					    		
					    		virtualText.setSingleLine(false);
					            virtualText.setLines(4);
					            virtualText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
					            // Multiline editors keep this input type, because the maxLength
					            // and plain branches below skip their setInputType calls when
					            // inputType is "1".
					            virtualText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
					            virtualText.setHorizontallyScrolling(false); 
					            virtualText.setVerticalScrollBarEnabled(true);
					            virtualText.setMaxLines(5);
			                    virtualText.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
					    	}            
	        			
			            	virtualText.setTextColor(Color.BLUE);
			                virtualText.setWidth(AppUtils.percentOf(dialogWidth,80));
							//if the format is phone, apply a formatter that will reformat the phone number as it is entered
							if(maskFormat.equals("(000)000-0000")||(maskFormat.equals("(000)-000-0000")))
							{
							    virtualText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());							
							    virtualText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
							    virtualText.setRawInputType(InputType.TYPE_CLASS_PHONE);
							}
							else if(maskFormat.equals("000-00-0000"))
							{
								virtualText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
								virtualText.setRawInputType(InputType.TYPE_CLASS_PHONE);
							}
							else if(AppUtils.isNumeric(maxLength)&&(!passwordMode))
							{
					            // Parsing is guarded by AppUtils.isNumeric; "10", for example,
					            // caps the text at 10 characters.
					            virtualText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(maxLength))});
					            
					            if(!inputType.equals("1"))
					            {
					            	virtualText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					            }
							}
							else if(passwordMode)
							{
								// A maxLength that isNumeric rejects, such as an empty string,
								// gives a 16-character limit.
								virtualText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppUtils.isNumeric(maxLength)?Integer.parseInt(maxLength):16)});
								// The visible-password variation is used; the characters are
								// hidden by the transformation method set next.
								virtualText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		                        PasswordTransformationMethod passwordTransformationMethod = new PasswordTransformationMethod();
			                    virtualText.setTransformationMethod(PasswordTransformationMethod.getInstance()); //this makes the widget show dots instead of letters
							}
							else
							{
								if(!inputType.equals("1"))
					            {
					            	virtualText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					            }
							}
			                // The filters are set before the text, so a preset text longer than
			                // the limit is cut by them.
			                virtualText.setText(text);
						        if(virtualText.getText().length()>0) virtualText.setSelection(virtualText.getText().length()); //only set cursor position if not zero length
							
						    virtualText.setId(1000);
						    if(textSize!=-1)
						    {
						    	// Multiline editors keep the default size even when textSize is
						    	// given.
						    	if(!inputType.equals("1"))
						    	{
						    		virtualText.setTextSize(textSize);
						    	}
						    }
						    virtualText.setBackgroundColor(AppUtils.XSTYLE_TEXTBOXBACKCOLOR);
						    virtualText.setGravity(Gravity.TOP);
			                textboxLinearLayout.addView(virtualText);
	        			}
		            overallLayout.addView(textboxLinearLayout);
		            overallLayout.addView(AppUtils.createSizedLayout(context,15,15));
		            
	        	    //create layout for row
                    LinearLayout touchAlignedLinearLayout=new LinearLayout(context);
                    touchAlignedLinearLayout.setPadding(5,5,5,5);
                    touchAlignedLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    touchAlignedLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    touchAlignedLinearLayout.setGravity(Gravity.CENTER);
	            		               	    
				    	    // OK gets id 998 and NoteOkClickListener, which validates before
				    	    // closing. The row is laid out as OK, spacer, optional Cancel, wider
				    	    // spacer, optional Clear.
				    	    Button okButton = AppUtils.createStyledButton(context, theme, 0, 0, 998, AppUtils.localizeLabel(context, theme, "OK", 0, "", false), false, true, true);
			        	    okButton.setOnClickListener(new NoteOkClickListener(this));
		            	touchAlignedLinearLayout.addView(okButton);
		            	
			            LinearLayout spacerLinearLayout=new LinearLayout(context);
			            	spacerLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(10, 10));
			            touchAlignedLinearLayout.addView(spacerLinearLayout);
		            	
		            	if(showCancel)
		            	{
		            		Button cancelButton = AppUtils.createStyledButton(context, theme, 0, 0, 0, AppUtils.localizeLabel(context, theme, "Cancel", 0, "", false), false, true, true);						            		
		                		cancelButton.setGravity(Gravity.CENTER);		 
		                		cancelButton.setOnClickListener(new CancelClickListener(this));
		            	touchAlignedLinearLayout.addView(cancelButton);
		        		}
		            	
			            LinearLayout widerSpacerLinearLayout=new LinearLayout(context);
			            	widerSpacerLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(20, 20));
			            touchAlignedLinearLayout.addView(widerSpacerLinearLayout);
		            	
		            	if(showClear)
		            	{  
		            		Button clearButton = AppUtils.createStyledButton(context, theme, 0, 0, 0, AppUtils.localizeLabel(context, theme, "Clear", 0, "", false), false, true, true);						            		
		                		clearButton.setGravity(Gravity.CENTER);		
		                		clearButton.setOnClickListener(new ClearClickListener(this));
		            	touchAlignedLinearLayout.addView(clearButton);
		        		}
		            overallLayout.addView(touchAlignedLinearLayout);
		            
	            //spacing after the buttons
                overallLayout.addView(AppUtils.createSizedLayout(context,15,15));    
                                				            
		    // Wrapping the content in a ScrollView lets it scroll when it is taller than the
		    // window.
		    ScrollView scrollView=new ScrollView(context);
		    scrollView.addView(overallLayout);
		    setContentView(scrollView);
        }
    }
    
    /**
     * Never calls the superclass handler: back, home and call return false, and any other key
     * returns true. Unlike ChoiceDialog, there is no option for back to cancel.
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
}
