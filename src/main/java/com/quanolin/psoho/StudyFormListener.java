/*
 * Handles the study choice. A selection goes to studySelect, while "[CANCEL]" clears the stored
 * user id, username and password and reopens the login dialog.
 */
package com.quanolin.psoho;

class StudyFormListener implements ResultCallback {

    final Default activity;
    StudyFormListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String returnstrByRef) {
        if (returnstrByRef.equals("[CANCEL]")) {
            activity.appState.userId = "";
            activity.appState.username = "";
            activity.appState.password = "";
            activity.showLoginDialog("OnReadyListenerForDialogStudy2", "", "");
        } else {
            activity.studySelect(returnstrByRef);
        }
    }
}
