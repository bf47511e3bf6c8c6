/*
 * Handles a long press on a visit row: after the same dialogChoice tap swallowing as a click, it
 * selects the row and starts the activity's background load, with modeDialog set so that the visit
 * schedule is shown again afterwards.
 */
package com.quanolin.psoho;

import android.view.View;

class VisitButtonLongClickListener implements View.OnLongClickListener {
    final VisitScheduleFragment owner;

    VisitButtonLongClickListener(VisitScheduleFragment visitScheduleFragment) {
        owner = visitScheduleFragment;
    }

    @Override
    public boolean onLongClick(View v) {
        try {
            if (((Default) owner.getActivity()).dialogChoice > 0) {
                ((Default) owner.getActivity()).dialogChoice--;
                return (true);
            }

            owner.autoScrollToRow = v.getId();

            ((Default) owner.getActivity()).appState.syncPending = false;
            ((Default) owner.getActivity()).appState.currentVisitName = (String) owner.visitLabels.get(owner.autoScrollToRow);

            // longPressMode and modeDialog are set before showProgressThenBg so they are in place
            // when the progress step starts.
            owner.longPressMode = true;
            ((Default) owner.getActivity()).appState.modeDialog = "LOADFULLDBSTATIC_THEN_RETURN_TO_WSCHEDULE";
            ((Default) owner.getActivity()).showProgressThenBg(false);
            // Returning true in every path consumes the long press, so no ordinary click fires
            // after it.
            return (true);
        } catch (Exception ex) {
            AppUtils.logMessage(3, "EXCEPTION.WSchedule.LongButtonListener: " + ex.toString(), owner.context);
            ex.printStackTrace();
        }
        return (true);
    }
}
