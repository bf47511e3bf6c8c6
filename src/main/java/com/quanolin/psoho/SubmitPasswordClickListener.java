/*
 * OK-button handler for UpdatePasswordDialog. It checks the typed password and writes any problem
 * into the dialog's red message line. On success it puts "userId|transformed password" into
 * dialog.result and starts the dialog's run() on a new thread. That non-empty result and
 * dialog.busy keep further clicks from starting a second request until the reply handler or the
 * error dialog's listener resets them.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class SubmitPasswordClickListener implements View.OnClickListener {

	private final UpdatePasswordDialog dialog;

	SubmitPasswordClickListener(UpdatePasswordDialog dialog) {		
		this.dialog = dialog;
	}
  @Override
  public void onClick(View v) {
		//don't allow submit button to be pressed while in middle of submitting
		if (dialog.result.length() > 0) return;
		//get input and ensure validity
		TextView tv = (TextView)dialog.findViewById(300023);
		// Clears any earlier message; view 300023 is the red description TextView created in
		// onCreate.
		tv.setText("");
		// Trimmed before checking, so surrounding spaces don't count toward the 8-character
		// minimum.
		String newPinField1 = ((EditText)dialog.findViewById(1000)).getText().toString().trim();
		String newPinField2 = newPinField1;

		String dialogText = "";
		if (!newPinField1.equals(newPinField2)){
			dialogText = "Passwords should be the same in both boxes";
			tv.setText(AppUtils.localizeLabel(dialog.context,dialog.pageConfig,dialogText,0,"",false));
			return;
		}

		boolean invalid = newPinField1.length() < 8;

		// A digit anywhere is required: "Abcdefgh" fails here.
		boolean hasNumber = false;
		if (newPinField1.contains("0")) hasNumber = true;
		if (newPinField1.contains("1")) hasNumber = true;
		if (newPinField1.contains("2")) hasNumber = true;
		if (newPinField1.contains("3")) hasNumber = true;
		if (newPinField1.contains("4")) hasNumber = true;
		if (newPinField1.contains("5")) hasNumber = true;
		if (newPinField1.contains("6")) hasNumber = true;
		if (newPinField1.contains("7")) hasNumber = true;
		if (newPinField1.contains("8")) hasNumber = true;
		if (newPinField1.contains("9")) hasNumber = true;

		if (!hasNumber) invalid = true;

		if (!invalid){
			boolean hasCapitals = false;
			boolean hasSmalls = false;
			// A string that differs from its lowercase form has an uppercase letter, and one that
			// differs from its uppercase form has a lowercase letter. "Abcdefg1" passes both;
			// "abcdefg1" lacks a capital.
			if (!newPinField1.equals(newPinField1.toLowerCase())) hasCapitals = true;
			if (!newPinField1.equals(newPinField1.toUpperCase())) hasSmalls = true;

			if (!hasCapitals || !hasSmalls) invalid = true;
		}

		if (invalid){
			dialogText = "Please use 8 or more characters with numbers and capital letters";
			tv.setText(AppUtils.localizeLabel(dialog.context,dialog.pageConfig,dialogText,0,"",false));
			return;
		}

		if (!dialog.busy){
			dialog.busy = true;
			//transform new password before sending it
			String newPinEncrypted = "";

			// Only this transformed form goes into the request; submit later reads the plain text
			// from the box again.
			newPinEncrypted = AppUtils.applyTransformRounds(dialog.context,newPinField1,"UTF-16LE",1);

			//call server function in background thread
			if (dialog.result.length() == 0){
				// run() passes this pipe-joined string to AppUtils.updatePassword and overwrites
				// result with the reply, which UpdatePasswordHandler then parses.
				dialog.result = dialog.userId + "|" + newPinEncrypted;
				new Thread(dialog).start();
			}else{
				AppUtils.logMessage(3,"runcomm: ",dialog.context);
			}

		}

   }
  }
