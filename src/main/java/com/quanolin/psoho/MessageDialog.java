/*
 * Shows a message dialog with a header, the description rendered as HTML, and one localized OK
 * button. That button's MessageOkListener reports "[OK]" to callback and dismisses. theme.portrait
 * picks a content width of 90% of width, else 50%. Everything sits inside a ScrollView so that
 * long text can scroll. onKeyDown handles every key itself except back, home and call.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;

public class MessageDialog extends Dialog {

	public int width = 400;
	public String title = "dialog title";
	/**
	 * Rendered as HTML in onCreate, so tags in it take effect; callers set it before show().
	 */
	public String description = "dialog desc";
	/**
	 * The constructor replaces this with the caller's map, which must not be null because onCreate
	 * calls containsKey.
	 */
	public LinkedHashMap options = new LinkedHashMap();
	
	private Context context;
	private String name;
	MessageCallback callback;
	public QueryRecord theme;

	public MessageDialog(Context context, String name, MessageCallback callback, QueryRecord theme,
						LinkedHashMap options) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.name = name;
		this.callback=callback;
		this.theme = theme;
		this.options = options;
	}


	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Content is 50% of width, or 90% with enabled, so 400 gives 200 or 360.
		int usePercent = 50;
		if (theme.portrait) {
            usePercent = 90;
        }
		LinearLayout linearLayout = AppUtils.createLinearLayout(context,"vert", width * usePercent / 100, 0, Gravity.TOP, 0, 0);
		if (options.containsKey("pageBackgroundColor")) {
			linearLayout.setBackgroundColor(AppUtils.parseFillColor(context,options.get("pageBackgroundColor").toString(),Color.WHITE)); //background
		} else {
			linearLayout.setBackgroundColor(theme.backgroundColor); //background
		}
		//
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//header section
		LinearLayout linearLayoutHeader= AppUtils.createTitleSection(context, theme,title,width, usePercent, false, false);
		linearLayout.addView(linearLayoutHeader);
		//spacing
		linearLayout.addView(AppUtils.createSizedLayout(context, 10,10));
		//text
		LinearLayout linearlayoutMessage = AppUtils.createLinearLayout(context,"vert", width * usePercent / 100, 0, Gravity.LEFT, 0, 0);
		TextView messageText = new TextView(context);
		messageText.setPadding(10,25,10,25);
		messageText.setTextColor(theme.textColor);
		//turn escaped and real line breaks into html breaks
		description = description.replace("\\n","<br>").replace("\n","<br>");
		// FROM_HTML_MODE_COMPACT exists only from API 24 (N), so older versions use the
		// one-argument fromHtml. Because description is reassigned above, a second onCreate finds
		// no newlines left and leaves it unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			messageText.setText(Html.fromHtml("<big>" + description + "</big>",Html.FROM_HTML_MODE_COMPACT));
		} else {
			messageText.setText(Html.fromHtml("<big>" + description + "</big>"));
		}
		linearlayoutMessage.addView(messageText);
		linearLayout.addView(linearlayoutMessage);
		//buttons
		LinearLayout linearLayoutButton = new LinearLayout(context);
		linearLayoutButton.setPadding(0,10,0,0);
		linearLayoutButton.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutButton.setGravity(Gravity.CENTER);
		LayoutParams lineLayoutparams = new LayoutParams(width*usePercent/100, LayoutParams.WRAP_CONTENT);
		linearLayoutButton.setLayoutParams(lineLayoutparams);
		// The label text comes from AppUtils.localizeLabel for "OK", and createStyledButton builds
		// the button with theme.
		String buttonLabel = AppUtils.localizeLabel(context,this.theme,"OK",0,"",false);

		Button set = AppUtils.createStyledButton(context,theme,0, 0, 0, buttonLabel, AppUtils.demoModeEnabled, AppUtils.auditEnabled, true);
		set.setGravity(Gravity.CENTER);
		set.setOnClickListener(new MessageOkListener(this));
		linearLayoutButton.addView(set);
		linearLayout.addView(linearLayoutButton);
		linearLayout.addView(AppUtils.createSizedLayout(context, 20,20));
        ScrollView scroller = new ScrollView(context);
        scroller.addView(linearLayout);
		setContentView(scroller);
	}
	/**
	 * Returns true for every key except back, home and call, which return false. super.onKeyDown
	 * is never called.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal = true;
		if(keyCode==KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_HOME||keyCode==KeyEvent.KEYCODE_CALL){
			returnVal = false;
		}
		return returnVal;
	}
}
