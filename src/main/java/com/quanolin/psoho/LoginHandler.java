/*
 * Carries the result of LoginDialog.run back to the thread whose Looper created it, then reacts to
 * that result. A server reply beginning "OK|" opens the change-password dialog and clears the
 * shared password field. Any other value shows the password-expired message.
 */
package com.quanolin.psoho;

import android.os.Handler;
import android.os.Message;

class LoginHandler extends Handler {
    final LoginDialog dialog;

    LoginHandler(LoginDialog alist) {
        dialog = alist;
    }

    @Override
    public void handleMessage(Message msg) {
        AppUtils.logMessage(3, "STARTING.dialoglogin2.handler", dialog.context);
        try {
            // server accepted: change the password; otherwise show the expired message
            if (dialog.password.startsWith("OK|")) {
                dialog.showChangePassword();
                dialog.password = "";
            } else {
                dialog.showPasswordExpired();
            } //end if
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.dialoglogin2.handler: " + e.toString(), dialog.context);
            e.printStackTrace();
        }
    } //********************** run
}
