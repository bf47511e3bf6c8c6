/*
 * Handles the choice from the query-list filter dialog: "[CANCEL]" only calls restoreRunId and
 * leaves the filter untouched, while any other string becomes the filter before the query list is
 * rebuilt.
 */
package com.quanolin.psoho;

/**
 * Sets the subject filter of the query list ("Show all" clears it) and rebuilds the list.
 */
class QueryFilterListener implements ResultCallback {

    final Default activity;
    QueryFilterListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String returnstrByRef) {
        if (returnstrByRef.equals("[CANCEL]")) {
            activity.restoreRunId();
        } else {
            if (returnstrByRef.equals("Show all")) {
                activity.appState.queryFilterSubject = "";
            } else {
                activity.appState.queryFilterSubject = returnstrByRef;
            }
            // All three panel modes are set to QUERYLIST and the dialog mode is cleared before
            // fragmentAction is called with this listener's name.
            activity.appState.modeLeft = "QUERYLIST";
            activity.appState.modeTop = "QUERYLIST";
            activity.appState.modeRight = "QUERYLIST";
            activity.appState.modeDialog = "";
            activity.fragmentAction("OnReadyListenerForDialogQueryListFilter");
        }
    }
}
