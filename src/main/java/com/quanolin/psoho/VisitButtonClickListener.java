/*
 * Handles a tap on a visit row button: it selects that row, stores the visit name and clears
 * syncPending, then opens the visit directly or, for locked visits, runs the out-of-window check
 * first. A positive dialogChoice in the activity counts taps to ignore, and each ignored tap
 * lowers it by one.
 */
package com.quanolin.psoho;

import android.view.View;

class VisitButtonClickListener implements View.OnClickListener {
    final VisitScheduleFragment owner;

    VisitButtonClickListener(VisitScheduleFragment visitScheduleFragment) {
        owner = visitScheduleFragment;
    }

    @Override
    public void onClick(View view) {
        try {
            // With dialogChoice 3 the next three taps only decrement it and do nothing else.
            if (((Default) owner.getActivity()).dialogChoice > 0) {
                ((Default) owner.getActivity()).dialogChoice--;
                return;
            }

            // The button's view id serves as the row key into visitLabels, visitIDs and
            // visitNotes.
            owner.autoScrollToRow = view.getId();
            AppUtils.logMessage(3, "auto_sync becoming false due to wschedule.buttonlistener", owner.context);
            ((Default) owner.getActivity()).appState.syncPending = false;
            ((Default) owner.getActivity()).appState.currentVisitName = (String) owner.visitLabels.get(owner.autoScrollToRow);

            // Visit ids ending in lock go through the window check; any other visit loads at once.
            if (((String) owner.visitIDs.get(owner.autoScrollToRow)).endsWith("lock") == true) {
                // When isOutOfWindow returns true only an alert is shown, using the row's note if
                // present and non-empty, else the default text; when false the override dialog
                // opens.
                if (AppUtils.isOutOfWindow(owner.context, ((Default) owner.getActivity()).appState) == true) {
                    String message = "Out of Window";
                    if (owner.visitNotes.containsKey(owner.autoScrollToRow) == true) {
                        message = (String) owner.visitNotes.get(owner.autoScrollToRow);
                        if (message.length() <= 0) {
                            message = "Out of Window";
                        }
                    }
                    ((Default) owner.getActivity()).showGeneralNote(AppUtils.localizeLabel(owner.context, ((Default) owner.getActivity()).appState, "Alert", 0, "", false), message, false);
                } else {
                    owner.showOutOfWindowDialog();
                }
            } else {
                owner.continueLoadingViaSubjectId();
            }
        } catch (Exception ex) {
            AppUtils.logMessage(3, "EXCEPTION.ButtonListener: " + ex.toString(), owner.context);
            ex.printStackTrace();
        }
    }
}
