/*
 * Handles the language picker's result for a LoginDialog. "[CANCEL]" is only logged. Any other
 * result is a friendly name, which AppUtils maps to a language code. A new, non-empty code is
 * applied to settings and saved. Exceptions are logged and printed and do not reach the caller.
 */
package com.quanolin.psoho;

class LangDialogListener implements ResultCallback {
    final LoginDialog loginDialog;

    LangDialogListener(LoginDialog loginDialog) {
        this.loginDialog = loginDialog;
    }

    @Override // com.quanolin.psoho.ResultCallback
    public void onResult(String result) {
        AppUtils.logMessage(3, "STARTING: OnReadyListenerForDialogLangList", this.loginDialog.context);
        try {
            if (result.equals("[CANCEL]")) {
                AppUtils.logMessage(3, "closed", this.loginDialog.context);
                return;
            }
            String langKey = AppUtils.getLangCodeFromFriendlyName(this.loginDialog.context, this.loginDialog.settings, result);
            // An empty key, or the key already in settings.languageKey, skips the save and the
            // relabelling.
            if (langKey.equals(this.loginDialog.settings.languageKey) || langKey.length() == 0) {
                return;
            }
            AppUtils.logMessage(3, "SWITCH LANG TO: " + langKey + "!!!", this.loginDialog.context);
            // The key is stored in settings first, then saved through AppUtils.saveLangKey, and
            // only after that does updateButtonLabels refresh the buttons.
            this.loginDialog.settings.languageKey = langKey;
            AppUtils.saveLangKey(this.loginDialog.context, langKey);
            this.loginDialog.updateButtonLabels();
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForDialogLangList: " + e.toString(), this.loginDialog.context);
            e.printStackTrace();
        }
    }
}
