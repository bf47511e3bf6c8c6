/*
 * Callback for the password-expired message: whatever choice is reported, it empties the password
 * field (id 2000) and clears LoginDialog.password. This returns onOkClicked to its idle state, so
 * the next Login tap can start a new check.
 */
package com.quanolin.psoho;

import android.widget.EditText;

class ReadyListener implements MessageCallback {
    final LoginDialog dialog;

    ReadyListener(LoginDialog list) {
        dialog = list;
    }

    @Override
    public void onChoice(String choice) {
        AppUtils.logMessage(3, "STARTING: OnReadyListenerForDialogFormAlert", dialog.context);
        try {
            EditText passwordtext = (EditText) dialog.findViewById(2000);
            passwordtext.setText("");
            dialog.password = "";
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForDialogFormAlert: " + e.toString(), dialog.context);
            e.printStackTrace();
        }
    }
}
