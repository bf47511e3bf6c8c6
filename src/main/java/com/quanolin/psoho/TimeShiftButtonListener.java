/*
 * Turns a TimeShiftDialog step button's view id into a signed number of minutes and applies it
 * through adjustTime. 10080 is a week (7 × 1440), 1440 a day, 360 six hours and 5 five minutes.
 */
package com.quanolin.psoho;

import android.view.View;

class TimeShiftButtonListener implements View.OnClickListener {
    final TimeShiftDialog timeShiftDialog;

    TimeShiftButtonListener(TimeShiftDialog timeShiftDialog) {
        this.timeShiftDialog = timeShiftDialog;
    }

    @Override
    public void onClick(View v) {
        int mins = 0;
        if (v.getId() == 200) {
            mins = -10080;
        } else if (v.getId() == 201) {
            mins = -1440;
        } else if (v.getId() == 202) {
            mins = -360;
        } else if (v.getId() == 203) {
            mins = 360;
        } else if (v.getId() == 204) {
            mins = 1440;
        } else if (v.getId() == 205) {
            mins = 10080;
        } else if (v.getId() == 206) {
            mins = -5;
        } else if (v.getId() == 207) {
            mins = 5;
        }
        // Ids outside 200 to 207 leave mins at 0, so adjustTime is not called and the labels are
        // left as they are.
        if (mins != 0) {
            this.timeShiftDialog.adjustTime(mins);
        }
    }
}
