/*
 * Shows an exit confirmation dialog with a header and a Yes, Exit button. A Don't Exit button is
 * added too when showCancel is true. The click handlers ExitOkListener and ExitCancelListener read
 * the package-visible callback field and report "[OK]" or "[CANCEL]" before dismissing. theme is
 * not a constructor argument here, unlike CameraDialog and MessageDialog. This dialog has no
 * onKeyDown override.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.LinkedHashMap;

public class ExitDialog extends Dialog {

	/**
	 * Base for both the minimum width and the header width computed in onCreate.
	 */
	public int width = 400;
	public String title = "dialog title";
	public String description = "dialog desc";
	/**
	 * Fixed at construction and read only in onCreate, where it decides whether the second button
	 * is built.
	 */
	private boolean showCancel = false;
    /**
     * The constructor swaps in the caller's map, and onCreate reads only its "pageBackgroundColor"
     * key.
     */
    public LinkedHashMap options = new LinkedHashMap();

	private Context context;
	private String name;
	ExitCallback callback;
	public QueryRecord theme;

	/**
	 * The constructor leaves theme unset, so callers must assign it before show(), since onCreate
	 * reads theme.portrait and backgroundColor. options must not be null.
	 */
	public ExitDialog(Context context, String name, ExitCallback callback, boolean showCancel, LinkedHashMap options) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.name = name;
		this.showCancel = showCancel;
		this.callback=callback;
		this.options = options;
	}

	/**
	 * usePercent is 90 when theme.portrait is true, else 50. It feeds both the minimum width and
	 * the header.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int usePercent = 50;
		if (theme.portrait) {
            usePercent = 90;
        } 
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(params);
		// Minimum width is a share of width, so 400 gives 200, or 360 with enabled.
		linearLayout.setMinimumWidth(width * usePercent / 100);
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
		//buttons
		for (int rowCnt = 0; rowCnt < 1; rowCnt++) {
			LinearLayout linearLayoutButton = new LinearLayout(context);
			linearLayoutButton.setPadding(25,10,25,10);
			linearLayoutButton.setOrientation(LinearLayout.HORIZONTAL);
			linearLayoutButton.setGravity(Gravity.CENTER);
			LayoutParams lineLayoutparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			linearLayoutButton.setLayoutParams(lineLayoutparams);
			Button set = new Button(context);
			set.setGravity(Gravity.CENTER);
			CharSequence buttonLabel = "Yes, Exit";
			// formatHtml gets true for all three flags here, whereas CameraDialog passes
			// AppUtils.demoModeEnabled and AppUtils.auditEnabled.
			buttonLabel = AppUtils.formatHtml(buttonLabel.toString(),true,true,true);
			set.setText(buttonLabel);
			set.setTextColor(Color.BLUE);
			set.setOnClickListener(new ExitOkListener(this));
			linearLayoutButton.addView(set);
			if (showCancel) {
				// The 10-pixel spacer between the two buttons appears only when both buttons are
				// shown.
				linearLayoutButton.addView(AppUtils.createSizedLayout(context, 10,10));
				set = new Button(context);
				buttonLabel = "Don't Exit";
				buttonLabel = AppUtils.formatHtml(buttonLabel.toString(),true,true,true);
				set.setText(buttonLabel);

				set.setGravity(Gravity.CENTER);
				set.setTextColor(Color.BLUE);
				set.setOnClickListener(new ExitCancelListener(this));
				linearLayoutButton.addView(set);
			}
			linearLayout.addView(linearLayoutButton);
		}
		// The layout is set directly, without the ScrollView that CameraDialog and MessageDialog
		// wrap theirs in.
		setContentView(linearLayout);
	}
}
