/*
 * Dispatches a menu choice to an activity action by searching the chosen text for key phrases. The
 * phrases are tried in a fixed order and the first match wins. Unmatched text and "[CANCEL]" both
 * restore the run id.
 */
package com.quanolin.psoho;

class MenuActionListener implements ResultCallback {

    final Default activity;
    MenuActionListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String returnstrByRef) {
        if (returnstrByRef.equals("[CANCEL]")) {
            activity.restoreRunId();
        } else {
            // The first five phrases are matched ignoring case; the last two are matched
            // case-sensitively.
            if (returnstrByRef.toLowerCase().contains("shutdown")) {
                activity.properExit();
            } else if (returnstrByRef.toLowerCase().contains("view data on this form")) {
                activity.showListOfFormAnswersToTesters();
            } else if (returnstrByRef.toLowerCase().contains("submit currently loaded form now")) {
                // Submits the form held by the fragment tagged "f3" directly, after setting
                // submitMode to 1.
                SvsFormFragment form = (SvsFormFragment) (activity.getFragmentManager().findFragmentByTag("f3"));
                form.formView.submitMode = 1;
                form.formView.submit(true);
            } else if (returnstrByRef.toLowerCase().contains("view audit")) {
                activity.startDialogAuditReview();
            } else if (returnstrByRef.toLowerCase().contains("mock")) {
                activity.startDialogMockTime();
            } else if (returnstrByRef.contains("Trigger Reporter has information to see")) {
                activity.startDialogTriggerReporter();
            } else if (returnstrByRef.contains("Zip Screenshots")) {
                activity.zipScreenshots();
            } else {
                activity.restoreRunId();
            }
        }
    }
}
