/*
 * Cancel exits. Accepting sets sessionFlag before starting the sync, so SyncExitListener later
 * exits on any result.
 */
package com.quanolin.psoho;

class SyncPromptListener implements ResultCallback {

    final Default activity;
    SyncPromptListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String returnstrByRef) {
        if (returnstrByRef.equals("[CANCEL]")) {
            activity.properExit();
        } else {
            activity.sessionFlag = true;
            activity.startDialogSync(false, "", "OnReadyListenerForDialogRecentSyncPromptCheck", true, "", true, false);
        }
    }
}
