/*
 * Dispatches a splash screen command to login, exit, sync, the privacy page or a password change;
 * any command it does not recognize exits.
 */
package com.quanolin.psoho;

class SplashListener implements SyncActionCallback {

    final Default activity;
    SplashListener(Default activity) { this.activity = activity; }

    @Override
    public void onCommand(String txt1) {
        if (txt1.equals("[LOGIN]")) {
            activity.showLoginDialog("onReadyListenerForDialogSplash2", "", "");
        } else if (txt1.equals("[EXIT]")) {
            activity.properExit();
        } else if (txt1.equals("[BACKTOSYNC]")) {
            activity.startDialogSync(true, "", "onReadyListenerForDialogSplash2", true, "", false, false);
        } else if (txt1.startsWith("[CHGPW]")) {
            activity.appState.modeDialog = txt1;
            activity.showProgressThenBg(true);
        } else if (txt1.equals("[PRIVACY]")) {
            activity.openStoreIntent(activity.appState.privacyUrl);
        } else {
            activity.properExit();
        }
    }
}
