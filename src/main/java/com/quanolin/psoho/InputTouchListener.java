/*
 * Touch handler for the username field that opens the login dialog's user picker when a finger
 * goes down on the field.
 */
package com.quanolin.psoho;

import android.view.MotionEvent;
import android.view.View;

class InputTouchListener implements View.OnTouchListener {
    final LoginDialog dialog;

    InputTouchListener(LoginDialog list) {
        dialog = list;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        AppUtils.logMessage(3, "STARTING: Input1Listener", dialog.context);
        try {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Only ACTION_DOWN opens the picker, so one tap opens it once; move and up
                    // events are ignored.
                    dialog.selectUserFromList();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.dialoglogin2.Input1Listener: " + e.toString(), dialog.context);
            e.printStackTrace();
        }
        // Returning true marks every touch as consumed, so the EditText's own onTouchEvent is not
        // called.
        return true;
    }
}
