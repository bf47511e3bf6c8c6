/*
 * Shows a scrolling popup with no title bar: a title section, a picture chosen by the theme
 * string, an HTML description and a single OK button. The caller supplies the context, the
 * callback, a QueryRecord for colours and an options map, and sets title and description before
 * the dialog is shown, because onCreate reads them once while building the views. OK goes through
 * InfoOkListener, which calls the callback with "[OK]" and then dismisses. Back, home and call
 * keys do not reach the default Dialog key handling.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;

public class InfoDialog extends Dialog
{
	private Context context;
	private String message = "";
	/**
	 * Package-private so InfoOkListener can reach it when OK is pressed.
	 */
	InfoCallback listener;
	public QueryRecord popupType;
	/**
	 * Base for every size in onCreate, which takes percentages with integer math, multiplying
	 * first: 400 * 60 / 100 gives 240.
	 */
	public int dialogWidth = 400;
	/**
	 * title and description are read only by onCreate, so the placeholder text shows unless the
	 * caller sets them before the dialog is first shown.
	 */
	public String title = "dialog title";
	public String description = "dialog desc";
    private String theme = "";
    public LinkedHashMap options = new LinkedHashMap();
    
	public InfoDialog(Context thisContext, String thisMessage, InfoCallback callback, QueryRecord thispopupType, String thisTheme, LinkedHashMap optionsPassedIn) 
	{
		super(thisContext, R.style.ThemeDialogCustom);
		this.context = thisContext;
		this.message = thisMessage;
		this.listener = callback;
		this.popupType = thispopupType;
		this.theme = thisTheme;
		this.options = optionsPassedIn;
	}

	/** Builds the dialog layout. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		LinearLayout dialogBackground = AppUtils.createLinearLayout(context, "vert", (dialogWidth * 60/100), 0, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		// A "pageBackgroundColor" entry in options overrides the QueryRecord background; its
		// string goes through AppUtils.parseFillColor with Color.WHITE as the last argument.
		if (options.containsKey("pageBackgroundColor"))
		{
			dialogBackground.setBackgroundColor(AppUtils.parseFillColor(context, ((String) options.get("pageBackgroundColor")).toString(), Color.WHITE));
		}
		else
		{
			dialogBackground.setBackgroundColor(popupType.backgroundColor);
		}
		// Requested before setContentView, which comes at the end of onCreate; requesting a window
		// feature after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		//title
		dialogBackground.addView(AppUtils.createTitleSection(context, popupType, title, dialogWidth, 60, false, false));
		dialogBackground.addView(AppUtils.createSizedLayout(context, 10, 10));
		dialogBackground.addView(AppUtils.createSizedLayout(context, 20, 20));
			//info image
				LinearLayout dialogText = AppUtils.createLinearLayout(context, "vert", (dialogWidth * 35/100), 0, Gravity.CENTER, 0, 0);
					// Only these two theme strings add a picture; for any other theme the picture
					// container stays empty but is still added.
					if (theme.equals("[DRAWABLEPAGES]"))
					{
						// The height keeps a 618/961 ratio to the width: at a dialogWidth of 400
						// the picture is 140 wide and 140 * 618 / 961 = 90 high.
						Button dialogImage = AppUtils.createStyledButton(context, null, (dialogWidth * 35/100), ((dialogWidth * 35/100) * 618/961), 0, "", false, false, false);
						dialogImage.setBackgroundResource(R.drawable.popup_drawablepages_info);
						dialogText.addView(dialogImage);
					}
					else if (theme.equals("[AUDIORECORD]"))
					{
						// Same ratio at 20 percent of the width: 80 wide and 80 * 618 / 961 = 51
						// high.
						Button dialogImage = AppUtils.createStyledButton(context, null, (dialogWidth * 20/100), ((dialogWidth * 20/100) * 618/961), 0, "", false, false, false);
						dialogImage.setBackgroundResource(R.drawable.popup_recording_info);
						dialogText.addView(dialogImage);
					}
			dialogBackground.addView(dialogText);
			dialogBackground.addView(AppUtils.createSizedLayout(context, 20, 20));
			//description
				dialogText = AppUtils.createLinearLayout(context, "vert", (dialogWidth * 60/100), 0, Gravity.LEFT, 0, 0);
						TextView dialogMessage = new TextView(context);
						dialogMessage.setPadding(10, 25, 10, 25);
						dialogMessage.setTextColor(popupType.textColor);
						// Turns each literal backslash-n pair into an HTML line break before
						// parsing, so the typed text a\nb shows on two lines. The field itself is
						// overwritten.
						description = description.replace("\\n", "<br>");
						// The text is parsed as HTML, so any tags in the description take effect;
						// the surrounding big tag enlarges all of it.
						dialogMessage.setText(Html.fromHtml("<big>" + description + "</big>"));
					dialogText.addView(dialogMessage);
			dialogBackground.addView(dialogText);
			//button row
				LinearLayout crowLayout = new LinearLayout(context);
				crowLayout.setPadding(0, 10, 0, 0);
				crowLayout.setOrientation(LinearLayout.HORIZONTAL);
				crowLayout.setGravity(Gravity.CENTER);
				ViewGroup.LayoutParams playoutParams = new LinearLayout.LayoutParams((dialogWidth * 60/100), LayoutParams.WRAP_CONTENT);
				crowLayout.setLayoutParams(playoutParams);
						Button cbtn = new Button(context);
						cbtn.setGravity(Gravity.CENTER);
						cbtn.setText(AppUtils.formatHtml("OK", AppUtils.demoModeEnabled, AppUtils.auditEnabled, true));
						cbtn.setTextColor(Color.BLUE);
						cbtn.setOnClickListener(new InfoOkListener(this));
						crowLayout.addView(cbtn);
			dialogBackground.addView(crowLayout);
			//space
				dialogBackground.addView(AppUtils.createSizedLayout(context, 20, 20));
			// Wrapping the layout in a ScrollView lets the content scroll when it is taller than
			// the window.
			ScrollView dialogScrollView = new ScrollView(context);
				dialogScrollView.addView(dialogBackground);
			setContentView(dialogScrollView);
	}   
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Super is never called, so Dialog's default key handling, including cancel on back, is
		// not started here. Back, home and call return false, and every other key returns true,
		// marking it as consumed.
		return (keyCode != KeyEvent.KEYCODE_BACK) && (keyCode != KeyEvent.KEYCODE_HOME) && (keyCode != KeyEvent.KEYCODE_CALL);
	}
}
