/*
 * Yes/no prompt built in code: onCreate lays out a title section, a bold description, two answer
 * buttons of equal width and, when showCancel is set, a Cancel button. Both answer buttons share
 * ConfirmClickListener, which tells them apart by view id (300 or 301) and reports through
 * callback. ConfirmCancelListener reports "[CANCEL]" the same way. Public fields such as title,
 * description, width and the labels must be set before the dialog is first shown, because onCreate
 * reads them at that point. run() lets the dialog be posted as a Runnable and closes it through
 * dismissHandler.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

public class ConfirmDialog extends Dialog implements Runnable
{
	private String value = "null";
	public int width = 400;
	public int height = 400;
	public String title = "dialog title";
	public String description = "dialog desc";
	/**
	 * Only when true does onCreate add the Cancel button below the answer row.
	 */
	public boolean showCancel = false;
	public String yesLabel = "Yes";
	public String noLabel = "No";
	private int counter = 0;
	private Context context;
	/**
	 * The constructor replaces this map with its argument. onCreate reads only its
	 * "pageBackgroundColor" entry.
	 */
	public LinkedHashMap pageProperties = new LinkedHashMap();
	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * dialog, so the dismiss runs on that thread.
	 */
	private Handler dismissHandler = new DismissHandler(this);
	/**
	 * Package-private so the click listeners can report the answer through it.
	 */
	ChoiceCallback callback;
	/**
	 * Supplies the portrait flag, the text color and the default background color used by
	 * onCreate.
	 */
	private QueryRecord settings;

	public ConfirmDialog(Context context, String value, ChoiceCallback callback, QueryRecord settings, LinkedHashMap pageproperties)
	{
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.value = value;
		this.callback = callback;
		this.settings = settings;
		this.pageProperties = pageproperties;
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		// Width fraction: 95% when settings.portrait, else 50%. For example, a width of 400 gives a
		// minimum width of 380 or 200.
		int percentage = 95;
		if (!settings.portrait)
			percentage = 50;
		LinearLayout itemLayoutRow0 = new LinearLayout(context);
		itemLayoutRow0.setOrientation(LinearLayout.VERTICAL);
		itemLayoutRow0.setGravity(Gravity.CENTER);
		itemLayoutRow0.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// A "pageBackgroundColor" page property overrides settings.dialogBackgroundColor.
		// Color.WHITE is passed as the fallback for AppUtils.parseFillColor.
		if (pageProperties.containsKey("pageBackgroundColor"))
			itemLayoutRow0.setBackgroundColor(AppUtils.parseFillColor(context, pageProperties.get("pageBackgroundColor").toString(), Color.WHITE));
		else
			itemLayoutRow0.setBackgroundColor(settings.dialogBackgroundColor);
		itemLayoutRow0.setMinimumWidth(width * percentage / 100);
        // Window features must be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        itemLayoutRow0.addView(AppUtils.createTitleSection(context, settings, this.title, this.width, percentage, false, false));
		itemLayoutRow0.addView(AppUtils.createSizedLayout(context, 10, 10));
		// The loop runs once and adds a single description row.
		int qntRows = 1;
		for (int i = 0; i < qntRows; i++)
		{
 			LinearLayout itemLayoutRow1 = new LinearLayout(context);
 			itemLayoutRow1.setPadding(10, 5, 10, 5);
 			itemLayoutRow1.setOrientation(LinearLayout.HORIZONTAL);
 			TextView label = new TextView(context);
 			label.setGravity(Gravity.LEFT);
 			label.setTextColor(settings.textColor);
 			// The description goes through Html.fromHtml, so any markup inside it is rendered,
 			// wrapped in bold.
 			label.setText(Html.fromHtml("<b>" + description + "</b>"));
			itemLayoutRow1.addView(label);
 			itemLayoutRow0.addView(itemLayoutRow1);
		}
		// The button width is a third of the content width, or five twelfths in portrait. For
		// example, width 400 gives 200/3 = 66 in landscape, and 380*5/12 = 158 in portrait.
		int buttonWidth = width * percentage/100 / 3;
		if (settings.portrait)
			buttonWidth = width * percentage / 100 * 5 / 12;
		LinearLayout itemLayoutRow2a = new LinearLayout(context);
		itemLayoutRow2a.setPadding(5, 5, 5, 5);
		itemLayoutRow2a.setOrientation(LinearLayout.HORIZONTAL);
		itemLayoutRow2a.setGravity(Gravity.CENTER);
		LinearLayout buttonLayout1 = new LinearLayout(context);
		buttonLayout1.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT));
 		// Id 300 is the value ConfirmClickListener checks to report "Yes".
 		Button okButton = AppUtils.createStyledButton(context, settings, buttonWidth, 0, 300, yesLabel, true, true, true);
 		okButton.setOnClickListener(new ConfirmClickListener(this));
 		buttonLayout1.addView(okButton);
 		itemLayoutRow2a.addView(buttonLayout1);
		itemLayoutRow2a.addView(AppUtils.createSizedLayout(context, 10, 10));
		LinearLayout buttonLayout2 = new LinearLayout(context);
		buttonLayout2.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT));
 		// Id 301 falls into ConfirmClickListener's "No" branch.
 		Button noButton = AppUtils.createStyledButton(context, settings, buttonWidth, 0, 301, noLabel, true, true, true);
 		noButton.setOnClickListener(new ConfirmClickListener(this));
 		buttonLayout2.addView(noButton);
 		itemLayoutRow2a.addView(buttonLayout2);
 		itemLayoutRow0.addView(itemLayoutRow2a);
		itemLayoutRow0.addView(AppUtils.createSizedLayout(context, 15, 15));
 		if (showCancel)
 		{
			LinearLayout itemLayoutRow2 = new LinearLayout(context);
			itemLayoutRow2.setOrientation(LinearLayout.HORIZONTAL);
			itemLayoutRow2.setGravity(Gravity.CENTER);
			itemLayoutRow2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			Button cancelButton = new Button(context);
			cancelButton.setText(AppUtils.formatHtml("Cancel", AppUtils.debugLogging, AppUtils.autoSyncEnabled, true));
			cancelButton.setGravity(Gravity.CENTER);
			cancelButton.setTextColor(Color.BLUE);
			cancelButton.setOnClickListener(new ConfirmCancelListener(this));
			itemLayoutRow2.addView(cancelButton);
			itemLayoutRow0.addView(itemLayoutRow2);
 		}
		setContentView(itemLayoutRow0);
		this.setTitle(this.title);
    }

	/**
	 * Returning false lets back, home and call go to default handling. Every other key is reported
	 * as handled and so does nothing.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		boolean shouldSuppress = true;
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK)
			shouldSuppress = false;
		else if (keyCode == android.view.KeyEvent.KEYCODE_HOME)
			shouldSuppress = false;
		else if (keyCode == android.view.KeyEvent.KEYCODE_CALL)
			shouldSuppress = false;
		return shouldSuppress;
    }
	
	/**
	 * Callable from any thread, because the message is handled on dismissHandler's thread.
	 */
	@Override
	public void run()
	{
		dismissHandler.sendEmptyMessage(0);
	}
}
