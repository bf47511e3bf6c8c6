package com.quanolin.psoho;

/**
 * "[OK]" comes after QueryDialog has saved the query: query mode ends and the form is redrawn
 * without the field selection. "[CANCEL]" goes back to the form with the selection kept.
 */
class QueryCreateListener implements QueryDialogListener {

    final Default activity;
    QueryCreateListener(Default activity) { this.activity = activity; }

    @Override
    public void onQueryResult(String paramString) {
        try {
            if (paramString.equals("[OK]")) {
                activity.appState.progressPercent = 100;
                activity.appState.queryFieldNames.clear();
                ((SvsFormFragment) activity.getFragmentManager().findFragmentByTag("f3")).formView
                        .runFormAction(Default.appContext, "", "OnReadyListenerForDialogQueryCreateSubmit", true, false, false, false);
            }
            activity.restoreRunId();
        } catch (Exception ev) {
            AppUtils.logMessage(3, "EXCEPTION.OnReadyListenerForDialogQueryCreateSubmit: " + ev.toString(), Default.appContext);
            ev.printStackTrace();
        }
    }
}
