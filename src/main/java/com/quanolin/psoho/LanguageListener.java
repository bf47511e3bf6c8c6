/*
 * Language button handler that fills an ordered map through AppUtils.loadLanguageList and shows it
 * in a ChoiceDialog. The picker copies the login dialog's width, height, page properties and
 * theme. The choice is reported to a LangDialogListener that holds the login dialog, and the
 * picker's title is the localized word "Language". Any exception is logged and swallowed, so no
 * picker appears when one occurs.
 */
package com.quanolin.psoho;

import android.view.View;

import java.util.LinkedHashMap;

class LanguageListener implements View.OnClickListener {
    final LoginDialog dialog;

    LanguageListener(LoginDialog l) {
        dialog = l;
    }

    @Override
    public void onClick(View v) {

        AppUtils.logMessage(3, "STARTING: LangListener", dialog.context);
        try {
            LinkedHashMap langs = new LinkedHashMap();
            AppUtils.loadLanguageList(dialog.context, dialog.settings, langs);
            ChoiceDialog dialog1 = new ChoiceDialog(dialog.context, AppUtils.currentDateString(dialog.settings, 0, true, false), new LangDialogListener(dialog), langs, false, dialog.pageProperties);
            dialog1.dialogWidth = dialog.dialogWidth;
            dialog1.dialogHeight = dialog.dialogHeight;
            dialog1.title = AppUtils.localizeLabel(dialog.context, dialog.settings, "Language", 0, "", false);
            dialog1.description = "";
            dialog1.theme = dialog.settings;
            dialog1.showClose = true;
            dialog1.show();
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.LangListener: " + e.toString(), dialog.context);
            e.printStackTrace();
        }
    }
}
