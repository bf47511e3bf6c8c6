/*
 * Switches the login dialog to French on click by saving the key "french" and relabeling the
 * dialog's widgets.
 */
package com.quanolin.psoho;

import android.view.View;

class FrenchListener implements View.OnClickListener {
    final LoginDialog dialog;

    FrenchListener(LoginDialog list) {
        dialog = list;
    }

    @Override
    public void onClick(View v) {
        String f = "french";
        dialog.loadLanguage(f);
    }
}
