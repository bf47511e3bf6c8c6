/*
 * Handles the password-update dialog's result for a LoginDialog. "[CANCEL]" is only logged, and
 * results starting with neither token are ignored. On "[OK]" the new password is written into the
 * EditText with id 2000, and the login is then run through onOkClicked.
 */
package com.quanolin.psoho;

import android.widget.EditText;

class PasswordUpdateListener implements ResultCallback3 {
    final LoginDialog loginDialog;

    PasswordUpdateListener(LoginDialog loginDialog) {
        this.loginDialog = loginDialog;
    }

    @Override
    public void onResult(String result) {
        AppUtils.logMessage(3, "STARTING: OnReadyListenerForDialogUpdatePW", this.loginDialog.context);
        try {
            if (result.equals("[CANCEL]")) {
                AppUtils.logMessage(3, "closed", this.loginDialog.context);
            } else if (result.startsWith("[OK]")) {
                // result is "[OK]|<new password>"
                ((EditText) this.loginDialog.findViewById(2000)).setText(result.split("\\|", 2)[1]);
                // The split limit of 2 keeps any later '|' characters in the password: "[OK]|a|b"
                // puts "a|b" in the field before onOkClicked runs.
                this.loginDialog.onOkClicked();
            }
        } catch (Exception e) {
            // An "[OK]" result with no '|' makes index 1 out of bounds; like a missing view, this
            // lands here and is only logged and printed.
            AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForDialogUpdatePW: " + e.toString(), this.loginDialog.context);
            e.printStackTrace();
        }
    }
}
