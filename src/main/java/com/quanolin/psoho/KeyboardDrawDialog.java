/*
 * Shows a modal dialog where the user draws on a fixed-size canvas and reports one string to a
 * DrawResultCallback. onCreate builds a row of Cancel, Clear, optional Undo and OK buttons above a
 * framed StrokeCanvasView with view id 100. submit and the listener classes find the canvas by
 * that id, so they work only after onCreate has run. Cancel, Clear and OK end the dialog by
 * calling callback.onInput and then dismiss, with "[CANCEL]", "[CLEARNOTE]" or the serialized
 * strokes. With readOnly set, only OK is shown.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.LinkedHashMap;

public class KeyboardDrawDialog extends Dialog
{
	Context context;
	public int maxWidth = 400;
	public int canvasWidth = 400;
	public int canvasHeight = 400;
	public String title = "dialog title";
	public String description = "dialog desc";
	private String initialText;
	/**
	 * The constructor does not set this, but onCreate reads it, so assign it before the dialog is
	 * first shown.
	 */
	public int dialogWidth = 400;
	private QueryRecord settings;
	DrawResultCallback callback;

	private boolean readOnly = false;
	private Bitmap backgroundBitmap;
	private boolean undoEnabled = true;
	public LinkedHashMap values = new LinkedHashMap();

	public KeyboardDrawDialog(final Context context, final String initialText,
			final DrawResultCallback callback, final QueryRecord settings,
			final int maxWidth, final int canvasWidth, final int canvasHeight,
			final Bitmap backgroundBitmap, final boolean readOnly,
			final boolean undoEnabled, final LinkedHashMap values)
	{
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.initialText = initialText;
		this.callback = callback;
		this.maxWidth = maxWidth;
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		this.settings = settings;
		this.backgroundBitmap = backgroundBitmap;
		this.readOnly = readOnly;
		this.undoEnabled = undoEnabled;
		this.values = values;
	}

	/**
	 * Back, Home and Call return false and are left unconsumed; every other key is swallowed, and
	 * the inherited onKeyDown is never called.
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

	/**
	 * DrawOkListener calls this. A drawing with no strokes reports "[CANCEL]", the same string as
	 * the Cancel button; otherwise the result is the canvas's serialize output.
	 */
	final void submit()
	{
		try
		{
			StrokeCanvasView canvas = findViewById(100);
			if (canvas.getStrokeCount() < 1)
			{
				callback.onInput("[CANCEL]");
			}
			else
			{
				String encoded = canvas.serialize();
				callback.onInput(encoded);
			}
			// dismiss runs only after the callback returns. If the lookup, serialize or the
			// callback throws, the exception is logged and the dialog stays open.
			this.dismiss();
		} catch (Exception e)
		{
			AppUtils.logMessage(3, "EXCEPTION.keyboarddrawzone.okgo: "
					+ e.toString(), context);
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtils.logMessage(3, "STARTING: KeyboardDrawZone.OnCreate", context);
		try
		{
			// Integer percentage of dialogWidth: the default 400 gives 360 for the main layout and
			// the button row.
			int dwidth = dialogWidth * 90 / 100;

			LinearLayout mainl = new LinearLayout(context);
			mainl.setOrientation(LinearLayout.VERTICAL);
			mainl.setLayoutParams(new LayoutParams(dwidth,
					LayoutParams.WRAP_CONTENT));
			mainl.setBackgroundColor(Color.WHITE);
			mainl.setGravity(Gravity.CENTER);
			// This call must come before setContentView below, because Android rejects window
			// features requested after content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			final int lenght = 10;
			// The outer column is the canvas width plus 10 on each side, so a canvas width of 400
			// gives 420.
			final int vwidth = canvasWidth + lenght * 2;

			mainl.addView(AppUtils.createSizedLayout(context, 10, 10));

			LinearLayout controls = new LinearLayout(context);
			controls.setOrientation(LinearLayout.HORIZONTAL);
			controls.setGravity(Gravity.CENTER);
			controls.setLayoutParams(new LayoutParams(dwidth,
					LayoutParams.WRAP_CONTENT));
			// Cancel and Clear appear only when the dialog is editable, but the 10-by-10 spacers
			// after them are always added.
			if (!readOnly)
			{
				Button cancelb = AppUtils.createStyledButton(
						context,
						settings,
						0,
						0,
						998,
						AppUtils.localizeLabel(context, settings, "Cancel", 0,
								"", false), false, false, false);
				cancelb.setGravity(Gravity.CENTER);
				cancelb.setOnClickListener(new DrawCancelListener(this));
				controls.addView(cancelb);
			}

			LinearLayout lb0 = new LinearLayout(context);
			lb0.setLayoutParams(new LayoutParams(10, 10));
			controls.addView(lb0);

			if (!readOnly)
			{
				Button clearb = AppUtils.createStyledButton(
						context,
						settings,
						0,
						0,
						0,
						AppUtils.localizeLabel(context, settings, "Clear", 0,
								"", false), false, false, false);
				clearb.setGravity(Gravity.CENTER);
				clearb.setOnClickListener(new DrawClearListener(this));
				controls.addView(clearb);
			}

			LinearLayout lb01 = new LinearLayout(context);
			lb01.setLayoutParams(new LayoutParams(10, 10));
			controls.addView(lb01);

			// Undo needs both editing and undoEnabled. Its trailing spacer comes only with it, so
			// without Undo the OK button follows the Clear spacer directly.
			if (!readOnly && undoEnabled)
			{
				Button undob = AppUtils.createStyledButton(
						context,
						settings,
						0,
						0,
						0,
						AppUtils.localizeLabel(context, settings, "Undo", 0, "",
								false), false, false, false);
				undob.setGravity(Gravity.CENTER);
				undob.setOnClickListener(new DrawUndoListener(this));
				controls.addView(undob);
				LinearLayout lb02 = new LinearLayout(context);
				lb02.setLayoutParams(new LayoutParams(10, 10));
				controls.addView(lb02);
			}

			// OK is always added, so a read-only dialog can still be closed and still report a
			// result.
			Button okb2 = AppUtils.createStyledButton(context, settings, 0, 0,
					0,
					AppUtils.localizeLabel(context, settings, "OK", 0, "", false),
					false, false, true);
			okb2.setGravity(Gravity.CENTER);
			okb2.setOnClickListener(new DrawOkListener(this));
			controls.addView(okb2);

			mainl.addView(controls);

			mainl.addView(AppUtils.createSizedLayout(context, 10, 10));

			LinearLayout hl = AppUtils.createLinearLayout(context, "vert",
					vwidth, 0, Gravity.CENTER, 0, 0);

			// The frame gets the canvas size plus 4 with Color.BLACK, and the inner layout gets
			// the exact canvas size with Color.WHITE. This leaves 2 units of black around the
			// centred canvas.
			LinearLayout vl3 = AppUtils.createLinearLayout(context, "hor",
					canvasWidth + 2 * 2, canvasHeight + 2 * 2,
					Gravity.CENTER, Color.BLACK, 0);
			LinearLayout vl4 = AppUtils.createLinearLayout(context, "hor",
					canvasWidth, canvasHeight, Gravity.CENTER, Color.WHITE, 0);

			StrokeCanvasView tscnv = new StrokeCanvasView(context,
					null, this.canvasWidth, this.canvasHeight, this.initialText,
					backgroundBitmap, readOnly, 3.0F);
			tscnv.setLayoutParams(new LayoutParams(this.canvasWidth,
					this.canvasHeight));
			// When a bitmap is given, it goes to the canvas constructor and is also installed as
			// the view's background drawable.
			if (backgroundBitmap != null)
			{
				tscnv.setBackgroundDrawable(new BitmapDrawable(context
						.getResources(), backgroundBitmap));
			}

			tscnv.setDrawingCacheEnabled(true);
			// submit and DrawUndoListener find the canvas through findViewById(100), so this id
			// must not change.
			tscnv.setId(100);
			vl4.addView(tscnv);
			vl3.addView(vl4);
			hl.addView(vl3);
			mainl.addView(hl);

			mainl.addView(AppUtils.createSizedLayout(context, 10, 10));
			setContentView(mainl);

			this.setTitle(this.title);
		} catch (Exception e)
		{
			AppUtils.logMessage(3, "EXCEPTION.KeyboardDrawZone.OnCreate: "
					+ e.toString(), context);
			e.printStackTrace();
		}
	}
}
