/*
 * Applies the choice from the status filter dialog: "[CANCEL]" only restores the run id, and any
 * other string becomes appState.queryFilterStatus. It then switches all three panels to QUERYLIST,
 * clears modeDialog and asks the activity to rebuild its fragments.
 */
package com.quanolin.psoho;

/**
 * Sets the status filter of the query list ("Show all" clears it) and rebuilds the list.
 */
class QueryStatusFilterListener implements ResultCallback {

    final Default activity;
    QueryStatusFilterListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String returnstrByRef) {
        if (returnstrByRef.equals("[CANCEL]")) {
            activity.restoreRunId();
        } else {
            if (returnstrByRef.equals("Show all")) {
                // An empty value means no status filter.
                activity.appState.queryFilterStatus = "";
            } else {
                activity.appState.queryFilterStatus = returnstrByRef;
            }
            activity.appState.modeLeft = "QUERYLIST";
            activity.appState.modeTop = "QUERYLIST";
            activity.appState.modeRight = "QUERYLIST";
            activity.appState.modeDialog = "";
            activity.fragmentAction("OnReadyListenerForDialogQueryListFilterStatus");
        }
    }
}
