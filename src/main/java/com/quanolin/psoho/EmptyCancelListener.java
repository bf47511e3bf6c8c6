/*
 * Dialog cancel listener whose callback does nothing, so cancelling leaves the activity's
 * dialogChoice and the fragment's state as they were.
 */
package com.quanolin.psoho;

import android.content.DialogInterface;

class EmptyCancelListener implements DialogInterface.OnCancelListener {
    final VisitScheduleFragment owner;

    EmptyCancelListener(VisitScheduleFragment visitScheduleFragment) {
        owner = visitScheduleFragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        //cancelling is ignored
    }
}
