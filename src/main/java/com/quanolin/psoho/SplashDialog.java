package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;

/**
 * The "Options" dialog that the login dialog's Options button opens (Default.startSplash). Each
 * button hands one command to the SyncActionCallback and closes the dialog: "[LOGIN]" (back to the
 * login dialog), "[BACKTOSYNC]" (the sync dialog), "[CHGPW]" followed by the e-mail typed in box
 * 1000 (reset a forgotten password), "[PRIVACY]" (the privacy page) and "[EXIT]". With showMessage
 * set, noticeText is shown above the buttons.
 */
public class SplashDialog extends Dialog {

	public int dialogWidth = 400;
	public int dialogHeight = 400;
	public String title = "dialog title";
	public String message = "dialog desc";
	/**
	 * Not set here and must be assigned before show(), because onCreate reads it.
	 */
	public QueryRecord appState;
	public LinkedHashMap pageProperties = new LinkedHashMap();

	private Context context;
	private String name;
	private boolean showMessage = false;
	private String noticeText = "";
	SyncActionCallback callback;

	/**
	 * menuState is not used here: at login it has not been built yet. pageProperties must be
	 * non-null, because onCreate reads its colours.
	 */
	public SplashDialog(Context context, String name, SyncActionCallback callback, SessionInfo menuState,
			LinkedHashMap pageProperties, boolean showMessage, String noticeText) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.name = name;
		this.callback = callback;
		this.pageProperties = pageProperties;
		this.showMessage = showMessage;
		this.noticeText = noticeText;
	}

	/**
	 * Reports the command first, then dismisses, so the callback runs while still shown. The
	 * "[CHGPW]" command carries the trimmed text of the e-mail box.
	 */
	final void sendCommand(String command) {
		AppUtils.logMessage(3, "DialogSplash.command: " + command, context);
		if (command.equals("[CHGPW]")) {
			command = command + ((EditText) findViewById(1000)).getText().toString().trim();
		}
		callback.onCommand(command);
		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logMessage(3, "STARTING: DialogSplash.onCreate", context);
		try {
			LinearLayout outer = new LinearLayout(context);
			outer.setOrientation(LinearLayout.VERTICAL);
			outer.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth * 90 / 100, LinearLayout.LayoutParams.WRAP_CONTENT));
			if (pageProperties.containsKey("pageBackgroundColor")) {
				outer.setBackgroundColor(AppUtils.parseFillColor(context, pageProperties.get("pageBackgroundColor").toString(), Color.WHITE));
			} else {
				outer.setBackgroundColor(appState.dialogBackgroundColor);
			}
			outer.setGravity(Gravity.CENTER);

			requestWindowFeature(Window.FEATURE_NO_TITLE);

			outer.addView(AppUtils.createTitleSection(context, appState, title, dialogWidth, 90, false, true));
			outer.addView(AppUtils.createSizedLayout(context, 10, 10));

			int fontColor = appState.textColor;
			if (pageProperties.containsKey("pageFontColor")) {
				fontColor = AppUtils.parseFillColor(context, pageProperties.get("pageFontColor").toString(), Color.BLACK);
			}

			// The description, and the caller's notice when showMessage is set, as HTML.
			String text = message;
			if (showMessage && noticeText.length() > 0) {
				text = text.length() > 0 ? text + "<br><br>" + noticeText : noticeText;
			}
			if (text.length() > 0) {
				LinearLayout messageRow = AppUtils.createLinearLayout(context, "vert", dialogWidth * 85 / 100, 0, Gravity.LEFT, 0, 0);
				TextView messageText = new TextView(context);
				messageText.setPadding(10, 5, 10, 5);
				messageText.setTextColor(fontColor);
				messageText.setText(Html.fromHtml("<big>" + text + "</big>"));
				messageRow.addView(messageText);
				outer.addView(messageRow);
				outer.addView(AppUtils.createSizedLayout(context, 10, 10));
			}

			int buttonWidth = 2 * dialogWidth / 5;
			if (appState.portrait == false) {
				buttonWidth = dialogWidth / 4;
			}

			// Buttons 1 to 5 carry the commands; SplashClickListener maps the id.
			outer.addView(createCommandRow(1, "Login", buttonWidth));
			outer.addView(AppUtils.createSizedLayout(context, 10, 10));
			outer.addView(createCommandRow(2, "Sync", buttonWidth));
			outer.addView(AppUtils.createSizedLayout(context, 25, 25));

			// Forgotten password: the e-mail the temporary password is sent to.
			LinearLayout labelRow = AppUtils.createLinearLayout(context, "vert", buttonWidth * 2, 0, Gravity.CENTER, 0, 0);
			TextView emailLabel = new TextView(context);
			emailLabel.setGravity(Gravity.LEFT);
			emailLabel.setTextColor(fontColor);
			emailLabel.setText(Html.fromHtml("<big>" + AppUtils.localizeLabel(context, appState, "E-mail", 0, "", false) + "</big>"));
			labelRow.addView(emailLabel);
			outer.addView(labelRow);

			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(50);
			LinearLayout emailRow = AppUtils.createLinearLayout(context, "vert", buttonWidth * 2, 0, Gravity.CENTER, 0, 0);
			EditText emailText = new EditText(context);
			emailText.setGravity(Gravity.CENTER);
			emailText.setId(1000);
			emailText.setFilters(filterArray);
			emailText.setSingleLine();
			emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			if (pageProperties.containsKey("textboxBackColor")) {
				emailText.setBackgroundColor(AppUtils.parseFillColor(context, pageProperties.get("textboxBackColor").toString(), Color.BLACK));
			} else {
				emailText.setBackgroundColor(AppUtils.backgroundColor);
			}
			if (pageProperties.containsKey("textboxFontColor")) {
				emailText.setTextColor(AppUtils.parseFillColor(context, pageProperties.get("textboxFontColor").toString(), Color.BLACK));
			} else {
				emailText.setTextColor(Color.BLUE);
			}
			emailRow.addView(emailText);
			outer.addView(emailRow);
			outer.addView(AppUtils.createSizedLayout(context, 10, 10));
			outer.addView(createCommandRow(3, "Reset password", buttonWidth));
			outer.addView(AppUtils.createSizedLayout(context, 25, 25));

			outer.addView(createCommandRow(4, "Privacy", buttonWidth));
			outer.addView(AppUtils.createSizedLayout(context, 10, 10));
			outer.addView(createCommandRow(5, "Exit", buttonWidth));
			outer.addView(AppUtils.createSizedLayout(context, 20, 20));

			ScrollView scroller = new ScrollView(context);
			scroller.addView(outer);
			setContentView(scroller);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.DialogSplash.onCreate: " + e.toString(), context);
			e.printStackTrace();
		}
	}

	private LinearLayout createCommandRow(int id, String label, int buttonWidth) {
		LinearLayout row = AppUtils.createLinearLayout(context, "hor", dialogWidth * 90 / 100, 0, Gravity.CENTER, 0, 0);
		Button button = AppUtils.createStyledButton(context, appState, buttonWidth, 0, id, AppUtils.localizeLabel(context, appState, label, 0, "", false), false, true, false);
		button.setOnClickListener(new SplashClickListener(this));
		row.addView(button);
		return row;
	}

	/**
	 * Returns true to consume all keys except Back, Home and Call. Back cancels the dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal = true;
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
			returnVal = false;
		}
		return returnVal;
	}
}
