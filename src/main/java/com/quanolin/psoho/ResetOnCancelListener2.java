/*
 * Dialog cancel listener that resets the activity's dialogChoice counter to 0, so the schedule's
 * click listeners stop swallowing taps.
 */
package com.quanolin.psoho;

import android.content.DialogInterface;

class ResetOnCancelListener2 implements DialogInterface.OnCancelListener {
    final VisitScheduleFragment owner;

    ResetOnCancelListener2(VisitScheduleFragment visitScheduleFragment) {
        owner = visitScheduleFragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ((Default) owner.getActivity()).dialogChoice = 0;
    }
}
