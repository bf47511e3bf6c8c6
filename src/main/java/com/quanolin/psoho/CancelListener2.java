/*
 * Handles the login dialog's Options button (id 1004): it sends "[CANCEL]" plus the trimmed
 * username text to the dialog's callback, then dismisses the dialog.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.EditText;

class CancelListener2 implements View.OnClickListener {
    final LoginDialog dialog;

    CancelListener2(LoginDialog list) {
        dialog = list;
    }

    @Override
    public void onClick(View v) {
        EditText usernametext = (EditText) dialog.findViewById(1000);
        String username = usernametext.getText().toString().trim();
        dialog.callback.onStringResult("[CANCEL]" + username);
        dialog.dismiss();
    }
}
