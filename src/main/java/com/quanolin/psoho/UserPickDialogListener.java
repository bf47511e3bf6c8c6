/*
 * Handles the user-list picker's result for a LoginDialog. Any result other than "[CANCEL]" is
 * written into the EditText with id 1000. The field with id 2000, where PasswordUpdateListener
 * puts the password, is then emptied.
 */
package com.quanolin.psoho;

import android.widget.EditText;

class UserPickDialogListener implements ResultCallback {
    final LoginDialog loginDialog;

    UserPickDialogListener(LoginDialog loginDialog) {
        this.loginDialog = loginDialog;
    }

    @Override
    public void onResult(String result) {
        AppUtils.logMessage(3, "STARTING: OnReadyListenerForDialogSelectUserFromList", this.loginDialog.context);
        try {
            if (!result.equals("[CANCEL]")) {
                ((EditText) this.loginDialog.findViewById(1000)).setText(result);
                ((EditText) this.loginDialog.findViewById(2000)).setText("");
            }
        } catch (Exception e) {
            // A failure, such as a view id not found in the dialog, is logged and printed and is
            // not rethrown.
            AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForDialogSelectUserFromList: " + e.toString(), this.loginDialog.context);
            e.printStackTrace();
        }
    }
}
