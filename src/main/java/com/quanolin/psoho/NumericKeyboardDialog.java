/*
 * Shows a modal numeric keypad dialog and passes its result as a string to a
 * NumericResultCallback. onCreate builds a display Button with view id 401 that shows the typed
 * text. Below it come rows 7-8-9, 4-5-6, 1-2-3 and ". 0 Clear", then OK and Cancel. Each key's
 * touch listener edits the display's text directly. NumericOkListener reads the display by id 401,
 * checks its length and the minValue/maxValue range, and then reports; NumericCancelListener
 * reports "[CANCEL]". context, settings, maxLength and initialText are package-visible because the
 * listeners read them on the owner.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;

import java.util.LinkedHashMap;

public class NumericKeyboardDialog extends Dialog
{
	Context context;
	public String title = "dialog title";
	public String description = "dialog desc";
	public String minValue = "";
	public String maxValue = "";
	/**
	 * The touch listeners read this digit limit on every press; an empty or non-numeric value
	 * turns the limit off.
	 */
	public String maxLength = "";
	private String extra;
	/**
	 * When false, the "." key is hidden but keeps its slot.
	 */
	private boolean allowDecimal = false;
	/**
	 * This seeds the display, and NumericOkListener overwrites it with the display text on OK. It
	 * must not be null, because onCreate calls length on it.
	 */
	String initialText;
	/**
	 * The constructor does not set this, but onCreate reads it, so assign it before showing the
	 * dialog.
	 */
	public int dialogWidth = 400;
	QueryRecord settings;
	NumericResultCallback callback;
	public LinkedHashMap values = new LinkedHashMap();
	
	/**
	 * The constructor only stores its arguments; views are built in onCreate. minValue and
	 * maxValue are compared as floats only when isNumeric2 accepts them.
	 */
	public NumericKeyboardDialog(final Context context,
			final String initialText, final NumericResultCallback callback,
			final QueryRecord settings, final String minValue, final String maxValue,
			final String extra, final String maxLength, final boolean allowDecimal,
			final LinkedHashMap values)
	{
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.initialText = initialText;
		this.callback = callback;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.maxLength = maxLength;
		this.extra = extra;
		this.allowDecimal = allowDecimal;
		this.settings = settings;
		this.values = values;
	}

	/**
	 * Back, Home and Call return false and stay unconsumed; every other key is swallowed, and the
	 * inherited handler is never called.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_HOME)
				|| (keyCode == KeyEvent.KEYCODE_CALL))
			return false;
		// Let the dialog catch all the others
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtils
				.logMessage(3, "STARTING: keyboardnum.oncreate", context);
		
		// The starting 100 is always overwritten: 95% with settings.portrait, otherwise 50%. With a
		// width of 400 the panel is 380 or 200.
		int mainPercent = 100;
		if (settings.portrait)
			mainPercent = 95;
		else
			mainPercent = 50;
		
		LinearLayout mainl = new LinearLayout(context);
		mainl.setOrientation(LinearLayout.VERTICAL);
		mainl.setGravity(Gravity.CENTER);
		mainl.setLayoutParams(new LayoutParams(
				(dialogWidth * mainPercent) / 100, LayoutParams.WRAP_CONTENT));
		// A "pageBackgroundColor" entry in values takes priority and is parsed with white passed
		// as the fallback; otherwise settings.dialogBackgroundColor is used. values must be
		// non-null here.
		if (values.containsKey("pageBackgroundColor"))
			mainl.setBackgroundColor(AppUtils.parseFillColor(context, ((String) values.get("pageBackgroundColor")).toString(),Color.WHITE));
		else
			mainl.setBackgroundColor(settings.dialogBackgroundColor);
		// This call must precede setContentView, because Android rejects window features after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mainl.addView(AppUtils.createSizedLayout(context, 10, 10));

		this.description.length();
		// The display is created before the rows because every key listener receives this same
		// instance and edits its text.
		final Button ninebtn = new Button(context);
		
		int keyWidth = 0;
		// Key width is 10% of dialogWidth, or 25% with settings.portrait: 400 gives 40 or 100.
		keyWidth = AppUtils.percentOf(dialogWidth, 10);
		if (settings.portrait)
			keyWidth = AppUtils.percentOf(dialogWidth, 25);
		
		// Each of these loops runs exactly once, since u only takes the value 0, so it only scopes
		// one row's local variables.
		for (int u = 0; u < 1; u++)
		{
			final LinearLayout nl = new LinearLayout(context);
			nl.setOrientation(LinearLayout.HORIZONTAL);
			nl.setGravity(Gravity.CENTER);
			nl.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));

			final LinearLayout vert = new LinearLayout(context);
			vert.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));

			ninebtn.setTextSize(26);
			ninebtn.setBackgroundColor(Color.LTGRAY);
			// NumericOkListener finds the display through this id.
			ninebtn.setId(401);
			// The display is 90% of dialogWidth in portrait and 45% otherwise, which gives 360 or
			// 180 for a width of 400.
			ninebtn.setWidth(AppUtils.percentOf(dialogWidth, mainPercent - 5));
			ninebtn.setTextColor(Color.BLUE);
			// An empty initial text leaves the button blank.
			if (initialText.length() > 0)
				ninebtn.setText(initialText);

			vert.addView(ninebtn);
			nl.addView(vert);

			mainl.addView(nl);
		}

		mainl.addView(AppUtils.createSizedLayout(context, 15, 15));
		for (int u = 0; u < 1; u++)
		{
			final LinearLayout cmdLayout = new LinearLayout(context);
			cmdLayout.setOrientation(LinearLayout.HORIZONTAL);
			cmdLayout.setGravity(Gravity.CENTER);
			cmdLayout.setLayoutParams(new LayoutParams(AppUtils.percentOf(dialogWidth, mainPercent - 5),
					LayoutParams.WRAP_CONTENT));

			// Rows run 7-8-9, 4-5-6, 1-2-3 from the top, and each row's labels are split on '|'.
			String keypadLine = "7|8|9";

			for (String key : keypadLine.split("\\|"))
			{
				LinearLayout vert = new LinearLayout(context);
				vert.setGravity(Gravity.CENTER);
				LayoutParams params = new LayoutParams(keyWidth,
						LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, 0);
				vert.setLayoutParams(params);

				// Each key is keyWidth wide with a 2-by-2 spacer on each side, so a row of three
				// takes three key widths plus 12.
				Button numberBtn = AppUtils.createStyledButton(context,
						settings, keyWidth, 0, 0, key, false, true, true);
				numberBtn
						.setOnTouchListener(new Keypad789TouchListener(this, ninebtn, key));

				cmdLayout.addView(AppUtils.createSizedLayout(context, 2, 2));
				cmdLayout.addView(numberBtn);
				cmdLayout.addView(AppUtils.createSizedLayout(context, 2, 2));
			}

			mainl.addView(cmdLayout);
		}

		mainl.addView(AppUtils.createSizedLayout(context, 15, 15));
		for (int u = 0; u < 1; u++)
		{
			final LinearLayout cmdLayout = new LinearLayout(context);
			cmdLayout.setOrientation(LinearLayout.HORIZONTAL);
			cmdLayout.setGravity(Gravity.CENTER);
			cmdLayout.setLayoutParams(new LayoutParams(AppUtils.percentOf(dialogWidth, mainPercent - 5),
					LayoutParams.WRAP_CONTENT));

			String keypadLine = "4|5|6";

			for (String key : keypadLine.split("\\|"))
			{
				LinearLayout vert = new LinearLayout(context);
				vert.setGravity(Gravity.CENTER);
				LayoutParams params = new LayoutParams(keyWidth,
						LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, 0);
				vert.setLayoutParams(params);

				Button numberBtn = AppUtils.createStyledButton(context,
						settings, keyWidth, 0, 0, key, false, true, true);
				numberBtn
						.setOnTouchListener(new Keypad456TouchListener(this, ninebtn, key));

				cmdLayout.addView(AppUtils.createSizedLayout(context, 2, 2));
				cmdLayout.addView(numberBtn);
				cmdLayout.addView(AppUtils.createSizedLayout(context, 2, 2));
			}

			mainl.addView(cmdLayout);
		}

		mainl.addView(AppUtils.createSizedLayout(context, 15, 15));
		for (int u = 0; u < 1; u++)
		{
			final LinearLayout cmdLayout = new LinearLayout(context);
			cmdLayout.setOrientation(LinearLayout.HORIZONTAL);
			cmdLayout.setGravity(Gravity.CENTER);
			cmdLayout.setLayoutParams(new LayoutParams(AppUtils.percentOf(dialogWidth, mainPercent - 5),
					LayoutParams.WRAP_CONTENT));

			String keypadLine = "1|2|3";

			for (String key : keypadLine.split("\\|"))
			{
				LinearLayout vert = new LinearLayout(context);
				vert.setGravity(Gravity.CENTER);
				LayoutParams params = new LayoutParams(keyWidth,
						LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, 0);
				vert.setLayoutParams(params);

				Button numberBtn = AppUtils.createStyledButton(context,
						settings, keyWidth, 0, 0, key, false, true, true);
				numberBtn
						.setOnTouchListener(new Keypad123TouchListener(this, ninebtn, key));

				cmdLayout.addView(AppUtils.createSizedLayout(context, 2, 2));
				cmdLayout.addView(numberBtn);
				cmdLayout.addView(AppUtils.createSizedLayout(context, 2, 2));
			}

			mainl.addView(cmdLayout);
		}

		mainl.addView(AppUtils.createSizedLayout(context, 15, 15));
		for (int u = 0; u < 1; u++)
		{
			final LinearLayout cmdLayout = new LinearLayout(context);
			cmdLayout.setOrientation(LinearLayout.HORIZONTAL);
			cmdLayout.setGravity(Gravity.CENTER);
			cmdLayout.setLayoutParams(new LayoutParams(AppUtils.percentOf(dialogWidth, mainPercent - 5),
					LayoutParams.WRAP_CONTENT));

			// The localized Clear label becomes the third key; a label containing '|' would split
			// into extra keys.
			String keypadLine = ".|0|" + AppUtils.localizeLabel(context, settings, "Clear", 0, "", false);
			for (String key : keypadLine.split("\\|"))
			{
				LinearLayout vert = new LinearLayout(context);
				vert.setGravity(Gravity.CENTER);
				LayoutParams params = new LayoutParams(keyWidth,
						LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, 0);
				vert.setLayoutParams(params);

				Button numberBtn = null;
				// Labels longer than five characters get the last two style flags set to false.
				// "." and "0", and a five-letter label such as "Clear", take the second branch.
				if (key.length() > 5)
					numberBtn = AppUtils.createStyledButton(context, settings,
							keyWidth, 0, 0, key, false, false, false);
				else
					numberBtn = AppUtils.createStyledButton(context, settings,
							keyWidth, 0, 0, key, false, true, true);

				numberBtn.setOnTouchListener(new KeypadBottomTouchListener(this,
						key, ninebtn));

				// INVISIBLE, unlike GONE, keeps the slot, so "0" and Clear stay in the same place
				// whether or not decimals are allowed.
				if (!allowDecimal && key.equals("."))
					numberBtn.setVisibility(View.INVISIBLE);

				cmdLayout.addView(AppUtils.createSizedLayout(context, 2, 2));
				cmdLayout.addView(numberBtn);
				cmdLayout.addView(AppUtils.createSizedLayout(context, 2, 2));
			}
			mainl.addView(cmdLayout);
		}

		mainl.addView(AppUtils.createSizedLayout(context, 20, 20));
		for (int u = 0; u < 1; u++)
		{
			LinearLayout cmdLayout2 = new LinearLayout(context);
			cmdLayout2.setPadding(0, 0, 0, 0);
			cmdLayout2.setOrientation(LinearLayout.HORIZONTAL);
			cmdLayout2.setGravity(Gravity.CENTER);
			cmdLayout2.setLayoutParams(new LayoutParams(AppUtils.percentOf(dialogWidth, mainPercent - 5),
					LayoutParams.WRAP_CONTENT));

			// OK comes first, followed by a 20-unit spacer and then Cancel.
			Button okb = AppUtils.createStyledButton(context, settings, 0, 0, 0,
					AppUtils.localizeLabel(context, settings, "OK", 0, "", false), false, true, true);
			okb.setGravity(Gravity.CENTER);
			okb.setOnClickListener(new NumericOkListener(this));

			cmdLayout2.addView(okb);

			cmdLayout2.addView(AppUtils.createSizedLayout(context, 20, 20));

			Button cancelb = AppUtils.createStyledButton(context, settings, 0, 0,
					0, AppUtils.localizeLabel(context, settings, "Cancel", 0, "", false),
					false, true, true);
			cancelb.setGravity(Gravity.CENTER);
			cancelb.setOnClickListener(new NumericCancelListener(this));
			cmdLayout2.addView(cancelb);

			mainl.addView(cmdLayout2);
		}

		mainl.addView(AppUtils.createSizedLayout(context, 10, 10));

		// The ScrollView lets the whole keypad scroll when it is taller than the window.
		ScrollView scroller = new ScrollView(this.context);
		scroller.addView(mainl);
		setContentView(scroller);
		
		this.setTitle(this.title);
	}
}
