/*
 * Dialog for picking a time of day: a TimePicker preset from the initial time, plus OK, Cancel and
 * Clear buttons whose listeners report through listener. The constructor turns minValue and
 * maxValue into minutes of the day and converts the initial time to 24-hour form. onCreate then
 * builds the layout and presets the picker. OkListener5 later finds the picker by id 999 and
 * checks the choice against minMinutes and maxMinutes. Public fields such as width are read in
 * onCreate, so they must be set before the dialog is shown.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.LinkedHashMap;

public class TimePickerDialog extends Dialog
{
	/**
	 * Time used to preset the picker. The constructor sets it from initialTime and keeps the
	 * inittime argument only when converting an AM/PM initialTime throws.
	 */
	private String targetTime = "null";
	public int width = 400, height = 400;
	public String title = "dialog title";
	public String description = "dialog desc";
	private int mode = 0;
	private String minValue = "", maxValue = "", initialTime = "", label = "";
	/**
	 * Limits in minutes since midnight, where 0 means no limit. OkListener5 reads them.
	 */
	int minMinutes = 0, maxMinutes = 0;
	/**
	 * Sets the picker's 12- or 24-hour view and the format OkListener5 sends.
	 */
	boolean is24Hour = false;
	/**
	 * Receives the chosen time, or one of the markers "[CANCEL]" and "[CLEARNOTE]".
	 */
	TimeSelectListener listener;
	Context context;
	QueryRecord settings;
	public LinkedHashMap pageProperties = new LinkedHashMap();
	
	public TimePickerDialog(Context context, String inittime, TimeSelectListener l, QueryRecord settings, String minvalue, String maxvalue, String label, boolean is24hour, String initialtime, LinkedHashMap pageproperties)
	{
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.targetTime = inittime;
		this.listener = l;
		this.minValue = minvalue;
		this.maxValue = maxvalue;
		this.label = label;
		this.is24Hour = is24hour;
		this.initialTime = initialtime;
		this.settings = settings;
		// Must follow the assignments of context, settings, minValue and maxValue, because the
		// minute parsing reads all four.
		this.SetMinMaxValMinutes();
		// An initialTime containing "am" or "pm", in any case, is converted to 24-hour form. Any
		// other initialTime is used unchanged.
		if (initialTime.toLowerCase().contains("am") || initialTime.toLowerCase().contains("pm"))
			try { targetTime = AppUtils.convertTo24HourString(context, settings, initialTime); } catch (Exception e) { AppUtils.logMessage(3, "EXCEPTION.keyboardtime.parsefail.B: " + initialTime, context); }
		else
			targetTime = initialTime;
		this.pageProperties = pageproperties;
	}
	
	/**
	 * Returns minutes since midnight, converting AM/PM text to 24-hour form first. Any exception
	 * is logged and yields 0, the same value as midnight and as no limit.
	 */
	final int GetMinutesFromTimeStr(String timestr)
	{
		AppUtils.logMessage(3, "STARTING: GetMinutesFromTimeStr", context);
		int minutes = 0;
		try
		{
            if (timestr.toLowerCase().contains("am") || timestr.toLowerCase().contains("pm"))
            {
                 String newTimeStr = AppUtils.convertTo24HourString(context, settings, timestr);
                 minutes = AppUtils.parseMinutesOfDay(context, newTimeStr);
            }
            else
            	minutes = AppUtils.parseMinutesOfDay(context, timestr);
		}
		catch (Exception ex) 
		{ 
			AppUtils.logMessage(3, "EXCEPTION.GetMinutesFromTimeStr: " + ex.toString(), context);
			ex.printStackTrace();
		}
		return minutes;
	}
	
	/**
	 * Both limits restart at 0. An empty bound string leaves its limit at 0, which OkListener5
	 * treats as no limit.
	 */
	private void SetMinMaxValMinutes()
	{
		AppUtils.logMessage(3, "STARTING: SetMinMaxValMinutes", context);
		try
		{
			minMinutes = 0;
			maxMinutes = 0;
			if (minValue.length() > 0)
			{
				minMinutes = GetMinutesFromTimeStr(minValue);
				AppUtils.logMessage(3, "minval: " + minValue + " turns to " + minMinutes, context);
			}
			if (maxValue.length() > 0)
			{
				maxMinutes = GetMinutesFromTimeStr(maxValue);
				AppUtils.logMessage(3, "maxval: " + maxValue + " turns to " + maxMinutes, context);
			}
		}
		catch (Exception ex)
		{
			AppUtils.logMessage(3, "EXCEPTION.SetMinMaxValMinutes: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		// Width fraction: 90% when settings.portrait, else 50%. For example, a width of 400 gives
		// 360 or 200.
		int percentage = 50;
		if (settings.portrait)
			percentage = 90;
		LinearLayout itemLayoutRow0 = new LinearLayout(context);
		itemLayoutRow0.setOrientation(LinearLayout.VERTICAL);
		// Content width follows the same fraction: width 400 gives 360 in portrait and 200
		// otherwise.
		itemLayoutRow0.setLayoutParams(new LinearLayout.LayoutParams(width * percentage / 100, LayoutParams.WRAP_CONTENT));
		// A "pageBackgroundColor" page property overrides settings.dialogBackgroundColor.
		// Color.WHITE is passed as the parse fallback.
		if (pageProperties.containsKey("pageBackgroundColor"))
			itemLayoutRow0.setBackgroundColor(AppUtils.parseFillColor(context, pageProperties.get("pageBackgroundColor").toString(), Color.WHITE));
		else
			itemLayoutRow0.setBackgroundColor(settings.dialogBackgroundColor);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		itemLayoutRow0.addView(AppUtils.createSizedLayout(context, 10, 10));
        description.length();
        LinearLayout itemLayoutRow1 = new LinearLayout(context);
        itemLayoutRow1.setGravity(Gravity.CENTER);
		TimePicker timePicker = new TimePicker(context);
		// OkListener5 finds the picker again by this id.
		timePicker.setId(999);
		AppUtils.logMessage(3, "targetstr: " + targetTime, context);
		// Four characters are read as HHMM, so "0930" gives 9 and 30. Otherwise a colon splits the
		// hour and minute, so "14:05" gives 14 and 5. Any other form leaves the picker at its
		// default time. Non-numeric parts make parseInt throw inside onCreate.
		if (targetTime.length() == 4)
		{
			int curhour = Integer.parseInt(targetTime.substring(0, 2));
			int curmin = Integer.parseInt(targetTime.substring(2, 4));
			AppUtils.logMessage(3, "curhour: " + curhour + ", curmin: " + curmin, context);
			timePicker.setCurrentHour(curhour);
			timePicker.setCurrentMinute(curmin);
		}
		else if (targetTime.contains(":"))
		{
			int curhour = Integer.parseInt(targetTime.split(":")[0]);
			int curmin = Integer.parseInt(targetTime.split(":")[1]);
			AppUtils.logMessage(3, "curhour: " + curhour + ", curmin: " + curmin, context);
			timePicker.setCurrentHour(curhour);
			timePicker.setCurrentMinute(curmin);
		}
		if (is24Hour)
			timePicker.setIs24HourView(true);
		else
			timePicker.setIs24HourView(false);
		itemLayoutRow0.addView(timePicker);
        itemLayoutRow0.addView(itemLayoutRow1);
		itemLayoutRow0.addView(AppUtils.createSizedLayout(context, 35, 35));
		// The loop runs once and builds a single row holding OK, Cancel and Clear.
		int qntButtons = 1;
		for (int j = 0; j < qntButtons; j++)
		{
 			LinearLayout itemLayoutRow = new LinearLayout(context);
 			itemLayoutRow.setOrientation(LinearLayout.HORIZONTAL);
 			itemLayoutRow.setGravity(Gravity.CENTER);
 			itemLayoutRow.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(width, percentage), LayoutParams.WRAP_CONTENT));
 			// OK uses id 998. Cancel and Clear below pass id 0.
 			Button okButton = AppUtils.createStyledButton(context, settings, 0, 0, 998, AppUtils.localizeLabel(context, settings, "OK", 0, "", false), false, true, true);
 			okButton.setGravity(Gravity.CENTER);
 			okButton.setOnClickListener(new OkListener5(this));
 			itemLayoutRow.addView(okButton);
 			LinearLayout itemLayoutRow4 = new LinearLayout(context);
 			itemLayoutRow4.setLayoutParams(new LinearLayout.LayoutParams(10, 10));
 			itemLayoutRow.addView(itemLayoutRow4);
 			Button cancelButton = AppUtils.createStyledButton(context, settings, 0, 0, 0, AppUtils.localizeLabel(context, settings, "Cancel", 0, "", false), false, true, true);
 			cancelButton.setGravity(Gravity.CENTER);
 			cancelButton.setOnClickListener(new CancelListener4(this));
 			itemLayoutRow.addView(cancelButton);
 			LinearLayout itemLayoutRow5 = new LinearLayout(context);
 			itemLayoutRow5.setLayoutParams(new LinearLayout.LayoutParams(20, 20));
 			itemLayoutRow.addView(itemLayoutRow5);
 			Button clearButton = AppUtils.createStyledButton(context, settings, 0, 0, 0, AppUtils.localizeLabel(context, settings, "Clear", 0, "", false), false, true, true);
 			clearButton.setGravity(Gravity.CENTER);
 			clearButton.setOnClickListener(new ClearListener2(this));
 			itemLayoutRow.addView(clearButton);
 			itemLayoutRow0.addView(itemLayoutRow);
		}
		itemLayoutRow0.addView(AppUtils.createSizedLayout(context, 25, 25));
		// The content is wrapped in a ScrollView so it can still be reached when it is taller than
		// the window.
		ScrollView scrConfirm = new ScrollView(context);
		scrConfirm.addView(itemLayoutRow0);
		setContentView(scrConfirm);
		this.setTitle(title);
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
}
