/*
 * Runs a phone-number poll as a dialog that moves the network work to a background thread. poll
 * reads box 1000, marks the dialog busy and starts a Thread on this dialog. run calls the server,
 * builds an HTML status and posts a message to SmsPollHandler, which shows the status in view 1001
 * on the handler's thread and clears busy. The result field carries the number into run and the
 * status back out, and the busy flag allows one poll at a time.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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

/**
 * The SMS utility that registration code "nesssms123" opens (SyncDialog.showSmsUtil). "Poll" asks
 * the server for the SMS payload of the phone number in box 1000 (AppUtils.getSmsPayload) on a
 * worker thread; a payload that arrives is acknowledged with AppUtils.sendSmsAck. Both replies are
 * shown in the status text (id 1001) through SmsPollHandler. "Close" reports "[CLOSE]" to the
 * SmsActionCallback.
 */
public class SmsPollDialog extends Dialog implements Runnable {

	/**
	 * Base width: rows use 90 percent of it (400 gives 360), the phone box 40 percent (160) and
	 * each button a quarter (100).
	 */
	public int width = 400;
	public int height = 400;
	public String title = "dialog title";
	public String description = "dialog desc";
	public QueryRecord settings;

	Context context;
	private String name;
	SmsActionCallback callback;
	/** The phone number being polled, then the text shown in the status view. */
	String result = "";
	/**
	 * Set by poll and cleared only by SmsPollHandler once the status is shown, so clicks on Poll
	 * during a poll are ignored.
	 */
	boolean busy = false;
	/**
	 * Created with the dialog, so it binds to the looper of the thread that constructs it.
	 */
	private Handler handler = new SmsPollHandler(this);

	public SmsPollDialog(Context context, String name, SmsActionCallback callback, QueryRecord settings) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.name = name;
		this.callback = callback;
		this.settings = settings;
	}

	/**
	 * Starts one poll for the number in box 1000, unless one is still running.
	 */
	final void poll() {
		if (busy) {
			return;
		}
		busy = true;
		// The trimmed number reaches run through result, which run later overwrites with the
		// status.
		result = ((EditText) findViewById(1000)).getText().toString().trim();
		showStatus("Polling " + result + "...");
		// This dialog is the Runnable, so the server calls in run happen off the UI thread.
		new Thread(this).start();
	}

	/**
	 * The text is parsed as HTML, which is why run escapes every server value it puts in.
	 */
	final void showStatus(String text) {
		((TextView) findViewById(1001)).setText(Html.fromHtml(text));
	}

	final void close() {
		callback.onCommand("[CLOSE]");
		dismiss();
	}

	@Override
	public void run() {
		AppUtils.logMessage(3, "STARTING: DialogSmsPoll.run", context);
		// Copied at once, because result is reused for the status written back at the end.
		String phone = result;
		String status = "";
		try {
			String payload = AppUtils.getSmsPayload(phone, context);
			// An empty payload leaves nothing to acknowledge, so sendSmsAck is called only for a
			// non-empty one.
			if (payload.length() == 0) {
				status = "No payload for " + Html.escapeHtml(phone);
			} else {
				status = "Payload: " + Html.escapeHtml(payload);
				String ack = AppUtils.sendSmsAck(payload, context);
				// Gives, for example, "Payload: x<br>Ack: y".
				status = status + "<br>Ack: " + Html.escapeHtml(ack);
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.DialogSmsPoll.run: " + e.toString(), context);
			e.printStackTrace();
			status = "Error: " + Html.escapeHtml(e.toString());
		}
		result = status;
		// The status view is changed only by the handler, never from this worker thread.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logMessage(3, "STARTING: DialogSmsPoll.onCreate", context);
		try {
			LinearLayout outer = AppUtils.createLinearLayout(context, "vert", width * 90 / 100, 0, Gravity.TOP, 0, 0);
			outer.setBackgroundColor(settings.backgroundColor);
			// Must come before setContentView below, as Android requires.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			outer.addView(AppUtils.createTitleSection(context, settings, title, width, 90, false, false));
			outer.addView(AppUtils.createSizedLayout(context, 10, 10));

			LinearLayout descRow = AppUtils.createLinearLayout(context, "vert", width * 90 / 100, 0, Gravity.LEFT, 0, 0);
			TextView descText = new TextView(context);
			descText.setPadding(10, 5, 10, 5);
			descText.setTextColor(Color.BLACK);
			descText.setText(Html.fromHtml("<big>" + description + "</big>"));
			descRow.addView(descText);
			outer.addView(descRow);

			InputFilter[] filterArray = new InputFilter[1];
			// Limits the phone box to 50 characters.
			filterArray[0] = new InputFilter.LengthFilter(50);
			LinearLayout phoneRow = AppUtils.createLinearLayout(context, "vert", width * 40 / 100, 0, Gravity.CENTER, 0, 0);
			TextView phoneLabel = new TextView(context);
			phoneLabel.setGravity(Gravity.LEFT);
			phoneLabel.setTextColor(Color.BLACK);
			phoneLabel.setText(Html.fromHtml("<big>Phone number</big>"));
			phoneRow.addView(phoneLabel);
			EditText phoneText = new EditText(context);
			phoneText.setGravity(Gravity.CENTER);
			// Ids 1000 and 1001 are how poll and showStatus find these views again.
			phoneText.setId(1000);
			phoneText.setFilters(filterArray);
			phoneText.setSingleLine();
			phoneText.setInputType(InputType.TYPE_CLASS_PHONE);
			phoneText.setBackgroundColor(AppUtils.backgroundColor);
			phoneText.setTextColor(Color.BLUE);
			phoneRow.addView(phoneText);
			outer.addView(phoneRow);
			outer.addView(AppUtils.createSizedLayout(context, 10, 10));

			LinearLayout statusRow = AppUtils.createLinearLayout(context, "vert", width * 90 / 100, 0, Gravity.LEFT, 0, 0);
			TextView statusText = new TextView(context);
			statusText.setId(1001);
			statusText.setPadding(10, 5, 10, 5);
			statusText.setTextColor(Color.BLACK);
			statusRow.addView(statusText);
			outer.addView(statusRow);
			outer.addView(AppUtils.createSizedLayout(context, 10, 10));

			LinearLayout buttonRow = AppUtils.createLinearLayout(context, "hor", width * 90 / 100, 0, Gravity.CENTER, 0, 0);
			// Ids 1 and 2 tell SmsPollClickListener what to do: 1 polls and any other id closes.
			Button pollButton = AppUtils.createStyledButton(context, settings, width / 4, 0, 1, "Poll", false, true, true);
			pollButton.setOnClickListener(new SmsPollClickListener(this));
			buttonRow.addView(pollButton);
			buttonRow.addView(AppUtils.createSizedLayout(context, 25, 25));
			Button closeButton = AppUtils.createStyledButton(context, settings, width / 4, 0, 2, "Close", false, true, true);
			closeButton.setOnClickListener(new SmsPollClickListener(this));
			buttonRow.addView(closeButton);
			outer.addView(buttonRow);
			outer.addView(AppUtils.createSizedLayout(context, 20, 20));

			ScrollView scroller = new ScrollView(context);
			scroller.addView(outer);
			setContentView(scroller);
		} catch (Exception e) {
			// A layout failure is logged rather than thrown out of onCreate.
			AppUtils.logMessage(3, "EXCEPTION.DialogSmsPoll.onCreate: " + e.toString(), context);
			e.printStackTrace();
		}
	}

	/**
	 * Returns true to consume all keys except Back, Home and Call.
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
