/*
 * Opens the visit group selection dialog from the group button, unless dialogChoice shows that
 * taps are being swallowed.
 */
package com.quanolin.psoho;

import android.view.View;

class VisitGroupClickListener implements View.OnClickListener {
    final VisitScheduleFragment owner;

    VisitGroupClickListener(VisitScheduleFragment visitScheduleFragment) {
        owner = visitScheduleFragment;
    }

    @Override
    public void onClick(View v) {
        try {
            if (((Default) owner.getActivity()).dialogChoice > 0) {
                ((Default) owner.getActivity()).dialogChoice--;
                return;
            }
            ((Default) owner.getActivity()).dialogChoice = 3;
            owner.showVisitGroupSelect();
        } catch (Exception ex) {
            AppUtils.logMessage(3, "EXCEPTION.VisitGroupListener: " + ex.toString(), owner.context);
            ex.printStackTrace();
        }
    }
}
