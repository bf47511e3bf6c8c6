/*
 * Ends the sync dialog by first clearing dialogShowing. The app then exits, except when
 * sessionFlag is off and the result is "[GOOGLESTORE]"; in that case openStoreIntent is called
 * with an empty string instead. sessionFlag is set by SyncPromptListener.
 */
package com.quanolin.psoho;

class SyncExitListener implements TextCallback {

    final Default activity;
    SyncExitListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String returnstrByRef) {
        AppUtils.logMessage(3, "SyncExitCommand: " + returnstrByRef, Default.appContext);
        activity.dialogShowing = false;
        if (activity.sessionFlag) {
            activity.properExit();
        } else {
            if (returnstrByRef.equals("[GOOGLESTORE]")) {
                activity.openStoreIntent("");
            } else {
                activity.properExit();
            }
        }
    }
}
