/*
 * Shows a scrolling popup with no title bar that asks for a reason, shows the current username and
 * captures a drawn signature, then hands the outcome to a ResultCallback2. onCreate builds the
 * views and tags the inputs with fixed ids: 1000 for the reason, 2000 for the username and 3000
 * for the signature canvas. getFieldText reads these back for OkListener2, and selectQuickPick
 * writes the reason field for the quick-pick listeners. In quick-pick mode the reason block starts
 * hidden behind a grid of quick-pick buttons. Cancel reports "[CANCEL]" and dismisses; OK reports
 * and dismisses only when every field is filled.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;

public class ReasonDialog extends Dialog
{
	/**
	 * Package-private, like listener, so the click-listener classes can log with it, show toasts
	 * with it and report results.
	 */
	Context context;
	ResultCallback2 listener;
	/**
	 * dialogWidth and dialogHeight size the parts with integer division: at 400, the signature box
	 * is 200 by 25 and the reason field is at least 200 by 33.
	 */
	public int dialogWidth = 400;
	public int dialogHeight = 400;
	/**
	 * Read once by onCreate, so set these before the dialog is first shown; an empty description
	 * leaves out its block entirely.
	 */
	public String title = "dialog title";
	public String description = "dialog desc";
	private String scope = "all";
	/**
	 * When true, onCreate hides the reason block and adds the quick-pick grid, and selectQuickPick
	 * later swaps the two.
	 */
	private boolean quickPickMode = false;
	/**
	 * These values are passed to createLinearLayout for the reason and quick-pick blocks and
	 * looked up again in selectQuickPick to toggle them. They stay apart from the field ids 1000,
	 * 2000 and 3000, which findViewById also looks up.
	 */
	private int reasonLayoutId = 7778;
	private int quickPickLayoutId = 7779;
	/**
	 * Supplies the colours, the username shown in the user field and the styling passed to the
	 * AppUtils helpers.
	 */
	public QueryRecord theme;
    /**
     * Only "pageBackgroundColor" is read from this map, and it overrides theme.backgroundColor.
     */
    public LinkedHashMap options = new LinkedHashMap();
    
	public ReasonDialog(Context activityPassedIn, String video, ResultCallback2 listenerPassedIn, QueryRecord settingsPassedIn, String scopePassedIn, boolean quickPickModePassedIn, LinkedHashMap optionsPassedIn) 
	{
		super(activityPassedIn, R.style.ThemeDialogCustom);
		context = activityPassedIn;
		this.theme = settingsPassedIn;
		scope = scopePassedIn;
		quickPickMode = quickPickModePassedIn;
		listener = listenerPassedIn;
		options = optionsPassedIn;
	}

	/** Builds the dialog layout. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		AppUtils.logMessage(1, "STARTING: onCreate", context);
		// The whole build sits in one try: on an exception it is logged, and since setContentView
		// comes last, no content is set.
		try
		{
				// Keeps the soft keyboard from opening by itself when the dialog appears.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				//scrolling popup layout
					LinearLayout dialogLayout = new LinearLayout(context);
					dialogLayout.setOrientation(LinearLayout.VERTICAL);
					ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					dialogLayout.setLayoutParams(lp);
					if (options.containsKey("pageBackgroundColor"))
					{
						dialogLayout.setBackgroundColor(AppUtils.parseFillColor(context, ((String) options.get("pageBackgroundColor")).toString(), Color.WHITE));
					}
					else
					{
						dialogLayout.setBackgroundColor(theme.backgroundColor);
					}
					dialogLayout.setGravity(Gravity.CENTER);
					// Must come before setContentView, which is the last step of the build.
					requestWindowFeature(Window.FEATURE_NO_TITLE); 
					//title
					dialogLayout.addView(AppUtils.createTitleSection(context, theme, title, dialogWidth, 90, false, false));
					dialogLayout.addView(AppUtils.createSizedLayout(context, 5, 5));
					//description
					if (description.length() > 0)
					{
						//desc block
							LinearLayout descBlock = new LinearLayout(context);
							descBlock.setGravity(Gravity.LEFT);
							descBlock.setPadding(10, 5, 10, 5);
							descBlock.setOrientation(LinearLayout.HORIZONTAL);
							ViewGroup.LayoutParams descBlockLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
							descBlock.setLayoutParams(descBlockLp);
							//desc text
								TextView descText_text = new TextView(context);
								descText_text.setGravity(Gravity.LEFT);
								descText_text.setTextColor(theme.textColor);
								descText_text.setText(Html.fromHtml(description));
								descBlock.addView(descText_text);
							dialogLayout.addView(descBlock);
						//space
						dialogLayout.addView(AppUtils.createSizedLayout(context, 5, 5));
					}
					//sigtype
						LinearLayout sigTypeBlock = AppUtils.createLinearLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
							TextView sigtypeLabelText = new TextView(context);
							sigtypeLabelText.setText(AppUtils.formatHtml("Sign Here: <font color=red>(To close on-screen keyboard, tap the off-screen back button)</font><big><b>", false, false, false));
							sigTypeBlock.addView(sigtypeLabelText);
							//sig box
								int inner_width = dialogWidth/2;
								int inner_height = inner_width/8;
								//sigBox
									LinearLayout sigBlock = new LinearLayout(context);
									LayoutParams layoutParams = new LayoutParams(inner_width, inner_height);  
									sigBlock.setLayoutParams(layoutParams);
									sigBlock.setGravity(Gravity.CENTER);
									//sig
										StrokeCanvasView sig = new StrokeCanvasView(context, null, inner_width, inner_height, "", null, false, 3);
										sig.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.whitebox));
										sig.setDrawingCacheEnabled(true);
										// Id 3000 lets getFieldText find this canvas and call
										// serialize() on it.
										sig.setId(3000);
										sigBlock.addView(sig);
									sigTypeBlock.addView(sigBlock);
								dialogLayout.addView(sigTypeBlock);
								//space
								dialogLayout.addView(AppUtils.createSizedLayout(context, 5, 5));
					//user
						LinearLayout userBlock = AppUtils.createLinearLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
							TextView userLabelText = new TextView(context);
							userLabelText.setText(AppUtils.formatHtml("Select Username:", false, false, false));
							userBlock.addView(userLabelText);
							//user accounts
								LinearLayout userNamesOuterContainer = AppUtils.createLinearLayout(context, "hor", (dialogWidth / 2), 0, Gravity.CENTER, 0, 0);
									//user accounts
										LinearLayout userNamesInnerContainer = AppUtils.createLinearLayout(context, "vert", -1, 0, Gravity.CENTER, 0, 0);
										//user text field
											EditText uFld = new EditText(context);
											// The id 2000 is read by getFieldText. The field is
											// disabled, so the name always comes from
											// theme.username.
											uFld.setId(2000);
											uFld.setEnabled(false);
											uFld.setText(theme.username);
											userNamesInnerContainer.addView(uFld);
										userNamesOuterContainer.addView(userNamesInnerContainer);
								userBlock.addView(userNamesOuterContainer);
							dialogLayout.addView(userBlock);
							//space
							dialogLayout.addView(AppUtils.createSizedLayout(context, 5, 5));
					//reason
						LinearLayout reasonBlock = AppUtils.createLinearLayout(context, "vert", 0, 0, Gravity.CENTER, 0, reasonLayoutId);
						//reason text
							TextView reasonText_text = new TextView(context);
							reasonText_text.setText(AppUtils.formatHtml("Reason:", false, false, false));
							reasonBlock.addView(reasonText_text);
							//reason
								EditText rFld = new EditText(context);
								// Id 1000 marks the reason field, which getFieldText reads for
								// "comment" and selectQuickPick fills.
								rFld.setId(1000);
								rFld.setGravity(Gravity.TOP|Gravity.LEFT);
								// Minimum size comes from the dialog size: 400 by 400 gives 200 by
								// 33, since 400 / 12 rounds down.
								rFld.setMinimumWidth(dialogWidth / 2);
								rFld.setMinimumHeight(dialogHeight / 12);
								rFld.setTextColor(Color.BLUE);
								reasonBlock.addView(rFld);
							// GONE keeps the block from taking any space until a quick pick
							// reveals it.
							if (quickPickMode)
							{
								reasonBlock.setVisibility(View.GONE);
							}
						dialogLayout.addView(reasonBlock);
					//quickpicks
						if (quickPickMode)
						{
							//qp block
								LinearLayout quickPickBlock = AppUtils.createLinearLayout(context, "vert", (dialogWidth / 2), 0, Gravity.CENTER, 0, quickPickLayoutId);
								//quickPicks
									//quick-pick label
									TextView quickpickText_text = new TextView(context);
									quickpickText_text.setGravity(Gravity.LEFT);
									quickpickText_text.setText(AppUtils.formatHtml("Quick-Pick Reasons:", true, true, true));
									quickPickBlock.addView(quickpickText_text);
									//space
									quickPickBlock.addView(AppUtils.createSizedLayout(context, 5, 5));
									//qps
										LinearLayout quickPicksRow1Container = AppUtils.createLinearLayout(context, "hor", (dialogWidth / 2), 0, Gravity.CENTER, 0, 0);
											// Each pick button is a quarter of the width less 10:
											// 400 gives 90, so two buttons plus the 20 spacer fill
											// the 200-wide row.
											LinearLayout qp1Block = AppUtils.createLinearLayout(context, "hor", (dialogWidth / 4) - 10, 0, Gravity.CENTER, 0, 0);
											Button qp1Button = AppUtils.createStyledButton(context, theme, (dialogWidth / 4) - 10, 0, 0, "Data entry error", true, false, true);
											// Each pick listener passes its button's label to
											// selectQuickPick, except "Other", which passes an
											// empty string so the user types the reason.
											qp1Button.setOnClickListener(new DataEntryErrorListener(this));
											qp1Block.addView(qp1Button);
											quickPicksRow1Container.addView(qp1Block);
											quickPicksRow1Container.addView(AppUtils.createSizedLayout(context, 20, 20));
											LinearLayout qp2Block = AppUtils.createLinearLayout(context, "hor", (dialogWidth / 4) - 10, 0, Gravity.CENTER, 0, 0);
											Button qp2Button = AppUtils.createStyledButton(context, theme, (dialogWidth / 4) - 10, 0, 0, "Update to data", true, false, true);
											qp2Button.setOnClickListener(new UpdateDataListener(this));
											qp2Block.addView(qp2Button);
											quickPicksRow1Container.addView(qp2Block);
										quickPickBlock.addView(quickPicksRow1Container);
										//space
										quickPickBlock.addView(AppUtils.createSizedLayout(context, 5, 5));
										LinearLayout quickPicksRow2Container = AppUtils.createLinearLayout(context, "hor", (dialogWidth / 2), 0, Gravity.CENTER, 0, 0);
											LinearLayout qp3Block = AppUtils.createLinearLayout(context, "hor", (dialogWidth / 4) - 10, 0, Gravity.CENTER, 0, 0);
											Button qp3Button = AppUtils.createStyledButton(context, theme, (dialogWidth / 4) - 10, 0, 0, "Other", true, false, true);
											qp3Button.setOnClickListener(new OtherReasonListener(this));
											qp3Block.addView(qp3Button);
											quickPicksRow2Container.addView(qp3Block);
											quickPicksRow2Container.addView(AppUtils.createSizedLayout(context, 20, 20));
											LinearLayout qp4Block = AppUtils.createLinearLayout(context, "hor", (dialogWidth / 4) - 10, 0, Gravity.CENTER, 0, 0);
												Button qp4Button = AppUtils.createStyledButton(context, theme, (dialogWidth / 4) - 10, 0, 0, "null", true, false, true);
												qp4Block.addView(qp4Button);
												// INVISIBLE still takes up space, so "Other" stays
												// in the same column as "Data entry error" rather
												// than being centred on its own.
												qp4Block.setVisibility(View.INVISIBLE);
											quickPicksRow2Container.addView(qp4Block);
										quickPickBlock.addView(quickPicksRow2Container);
								dialogLayout.addView(quickPickBlock);
						}
						//spacer
						dialogLayout.addView(AppUtils.createSizedLayout(context, 5, 5));
					//buttons
						for (int r = 0;r<1;r++)
						{
							LinearLayout crowLayout = new LinearLayout(context);
							crowLayout.setPadding(0, 10, 0, 10);
							crowLayout.setOrientation(LinearLayout.HORIZONTAL);
							crowLayout.setGravity(Gravity.CENTER);
							ViewGroup.LayoutParams playoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							crowLayout.setLayoutParams(playoutParams);
							Button cbtn = AppUtils.createStyledButton(context, theme, 0, 0, 0, AppUtils.localizeLabel(context, theme, "OK", 0, "", false), AppUtils.demoModeEnabled, AppUtils.auditEnabled, true);
							cbtn.setGravity(Gravity.CENTER);
							// OkListener2 checks the three fields and dismisses only when all of
							// them are non-empty.
							cbtn.setOnClickListener(new OkListener2(this));
							crowLayout.addView(cbtn);
							//space
							crowLayout.addView(AppUtils.createSizedLayout(context, 10, 10));
							cbtn = AppUtils.createStyledButton(context, theme, 0, 0, 0, AppUtils.localizeLabel(context, theme, "Cancel", 0, "", false), AppUtils.demoModeEnabled, AppUtils.auditEnabled, true);
							cbtn.setGravity(Gravity.CENTER);
							// CancelListener reports "[CANCEL]" and dismisses without reading any
							// field.
							cbtn.setOnClickListener(new CancelListener(this));
							crowLayout.addView(cbtn);
							dialogLayout.addView(crowLayout);
							
						}
					// The ScrollView lets the tall form scroll when it does not fit the window.
					ScrollView dialogScrollView = new ScrollView(context);
					dialogScrollView.addView(dialogLayout);
					setContentView(dialogScrollView);
		}
		catch (Exception e)
		{
			AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}
	}   
	
	/**
	 * Returns the value of the named input. "comment" and "user" read the EditTexts 1000 and 2000,
	 * passed through AppUtils.makeSafeText and trimmed, and "sign" returns the serialized
	 * signature canvas. Any exception is logged and gives "".
	 */
	final String getFieldText(String passedFieldName)
	{
		int fid = 0;
		String fs = "";
		try
		{
			if (passedFieldName.equals("comment"))
			{
				fid = 1000;
			}
			else if (passedFieldName.equals("user"))
			{
				fid = 2000;
			}
			else if (passedFieldName.equals("sign"))
			{
				fid = 3000;
			}
			// Ids 1000 and 2000 are both EditTexts; a name that matches none leaves fid at 0,
			// which also takes this branch.
			if (fid <= 2000)
			{
				fs = ((EditText) findViewById(fid)).getText().toString();
				fs = AppUtils.makeSafeText(context, fs, false).trim();
			}
			else
			{
				// Unlike the text fields, the signature is neither trimmed nor passed through
				// makeSafeText.
				fs = ((StrokeCanvasView) findViewById(3000)).serialize();
			}
		}
		catch (Exception e)
		{
			AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			fs = "";
		}
		return fs;
	}
	
	/**
	 * Swaps the quick-pick grid for the reason block and puts the pick's text in the reason field,
	 * where OkListener2 later reads it as the comment and the user can still edit it. Exceptions
	 * are logged, not thrown.
	 */
	public void selectQuickPick(String quickPick)
	{
		AppUtils.logMessage(3, "STARTING: QPListenerMaster", context);
		try
		{
			//show reason field, hide qps
				((LinearLayout)findViewById(reasonLayoutId)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(quickPickLayoutId)).setVisibility(View.GONE);
				//populate reason as qp text
				((EditText)findViewById(1000)).setText(quickPick);
		}
		catch (Exception e)
		{
			AppUtils.logMessage(3, "EXCEPTION.QPListenerMaster: " + e.toString(), context);
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAttachedToWindow() 
	{
	    super.onAttachedToWindow();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Same rule as InfoDialog: back, home and call return false, every other key returns true,
		// and since super is not called, Dialog's default back handling is not started from here.
		return (keyCode != KeyEvent.KEYCODE_BACK) && (keyCode != KeyEvent.KEYCODE_HOME) && (keyCode != KeyEvent.KEYCODE_CALL);
	}
}
