/*
 * Handles the site choice. A selection goes to siteSelect, while "[CANCEL]" clears the stored user
 * id, username and password and reopens the login dialog.
 */
package com.quanolin.psoho;

class SiteFormListener implements ResultCallback {

    final Default activity;
    SiteFormListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String returnstrByRef) {
        if (returnstrByRef.equals("[CANCEL]")) {
            activity.appState.userId = "";
            activity.appState.username = "";
            activity.appState.password = "";
            activity.showLoginDialog("OnReadyListenerForDialogSite2", "", "");
        } else {
            activity.siteSelect(returnstrByRef);
        }
    }
}
