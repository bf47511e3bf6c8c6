package com.quanolin.psoho;

/**
 * The sign-and-comment result ("[OK]|comment|user|signature") completes the query: it is kept for
 * the [QUERYEXECCOMPLETE] trigger, and the form is saved with the query-completer post-save
 * action, so superSaverClose runs queryResumeQueryCompleteProcess.
 */
class QueryFinalizerListener implements ResultCallback2 {

    final Default activity;
    QueryFinalizerListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String result) {
        if (result.equals("[CANCEL]")) {
            activity.restoreRunId();
        } else {
            activity.appState.serverUrl = result;
            activity.appState.postSaveAction = "XWHATTODO_QUERY_COMPLETER";
            activity.appState.modeDialog = "SVSSAVE";
            activity.showProgressThenBg(false);
        }
    }
}
