/*
 * Switches the login dialog to English on click by saving the key "english" and relabeling the
 * dialog's widgets.
 */
package com.quanolin.psoho;

import android.view.View;

class EnglishListener implements View.OnClickListener {
    final LoginDialog dialog;

    EnglishListener(LoginDialog list) {
        dialog = list;
    }

    @Override
    public void onClick(View v) {
        String e = "english";
        dialog.loadLanguage(e);
    }
}
