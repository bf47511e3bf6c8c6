/*
 * Login button handler that delegates to LoginDialog.onOkClicked, logging and swallowing any
 * exception it throws so that it does not propagate into the click dispatch.
 */
package com.quanolin.psoho;

import android.view.View;

class OkListener3 implements View.OnClickListener {
    final LoginDialog dialog;

    OkListener3(LoginDialog list) {
        dialog = list;
    }

    @Override
    public void onClick(View v) {
        AppUtils.logMessage(3, "STARTING: OKListener", dialog.context);
        try {
            dialog.onOkClicked();
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.dialoglogin2.OKListener: " + e.toString(), dialog.context);
            e.printStackTrace();
        }
    } //**************************************************
}
