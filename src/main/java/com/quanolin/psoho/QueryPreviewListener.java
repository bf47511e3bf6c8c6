package com.quanolin.psoho;

/**
 * "[OK]" comes after QueryPreviewDialog has made the queried form the current one: the form opens
 * in query-complete mode (103). Anything else goes back to the query list.
 */
class QueryPreviewListener implements ResultCallback {

    final Default activity;
    QueryPreviewListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String returnstrByRef) {
        if (returnstrByRef.equals("[OK]")) {
            activity.appState.progressPercent = 103;
            activity.appState.modeLeft = "HIDELEFT";
            activity.appState.modeTop = "SVSNEW";
            activity.appState.modeRight = "SVSNEW";
            activity.appState.modeDialog = "";
            activity.fragmentAction("OnReadyListenerForDialogQueryPreview");
        } else {
            activity.restoreRunId();
        }
    }
}
