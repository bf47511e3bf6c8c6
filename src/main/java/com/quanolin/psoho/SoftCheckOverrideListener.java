/*
 * Receives the result of the out-of-window soft check override dialog, logs the override as
 * analytics event 2004 and resumes loading the visit by subject id.
 */
package com.quanolin.psoho;

class SoftCheckOverrideListener implements ResultCallback2 {
    final VisitScheduleFragment owner;

    SoftCheckOverrideListener(VisitScheduleFragment visitScheduleFragment) {
        owner = visitScheduleFragment;
    }

    @Override
    public void onResult(String returnStr) {
        try {
            if (returnStr.equals("[CANCEL]") == true) {
                //do nothing
            } else {
                // A non-cancel result is split on pipes: field 0 goes only into the log, 1 is the
                // reason key, 2 the user, 3 the approval key; for example a|late|u1|k gives reason
                // late and user u1.
                String overrideReasonKey = returnStr.split("\\|")[1];
                String overrideUser = returnStr.split("\\|")[2];
                String overrideApprovalKeyPass = returnStr.split("\\|")[3];

                AnalyticsTracker.writeEventFile(owner.context, 2004, ((Default) owner.getActivity()).appState, "window softcheck override returnstr: " + returnStr.split("\\|")[0] + "|" + overrideReasonKey + "|" + overrideUser, "Out of Window Soft Check override for user: " + overrideUser + ", reason: " + overrideReasonKey + " (signature on file)", "", "", "OnReadyListenerForDialogWindowSoftCheck");
                owner.continueLoadingViaSubjectId();
            }
        } catch (Exception ex) {
            AppUtils.logMessage(3, "EXCEPTION: " + ex.toString(), owner.context);
            ex.printStackTrace();
        }
    }
}
