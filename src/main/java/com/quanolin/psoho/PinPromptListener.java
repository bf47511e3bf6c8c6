/*
 * Handles the result of the user PIN prompt for a kiosk visit: the entered text goes through one
 * round of AppUtils.applyTransformRounds with UTF-16LE and is compared with the password held in
 * appState. A match either switches the fragment into user password mode or ends patient mode and
 * opens the visit. A mismatch logs event 2001, shows a toast and reopens the prompt, so it repeats
 * until a match or a cancel.
 */
package com.quanolin.psoho;

import android.widget.Toast;

class PinPromptListener implements NoteCallback {
    final VisitScheduleFragment owner;

    PinPromptListener(VisitScheduleFragment visitScheduleFragment) {
        owner = visitScheduleFragment;
    }

    @Override
    public void onResult(String enteredpass) {
        // The literal [CANCEL] marks a dismissed prompt; clearing dialogChoice lets the next tap
        // on a schedule button through.
        if (enteredpass.equals("[CANCEL]")) {
            ((Default) owner.getActivity()).dialogChoice = 0;
        } else {
            final String mypinsalt = AppUtils.applyTransformRounds(owner.context, enteredpass, "UTF-16LE", 1);
            if (((Default) owner.getActivity()).appState.password.equals(mypinsalt) == true) {
                // From kiosk mode a correct PIN only switches to user password mode and returns to
                // the list; the visit is not opened.
                if (owner.userPasswordMode == false) { //was kiosk mode
                    AnalyticsTracker.writeEventFile(owner.context, 2001, ((Default) owner.getActivity()).appState, "Successful user auth to a kiosk visit, however returning to visit list. subjectid: " + ((Default) owner.getActivity()).appState.subjectId, "Successful user auth to a kiosk visit, however returning to visit list", "", "", "OnReadyListenerForDialogPromptForUserPin");
                    owner.userPasswordMode = true;
                    ((Default) owner.getActivity()).dialogChoice = 0;
                } else {
                    ((Default) owner.getActivity()).dialogChoice = 0;
                    // dialogChoice is reset before opening so later taps are not swallowed.
                    owner.endPatientModeAndOpen();
                }
            } else {
                AnalyticsTracker.writeEventFile(owner.context, 2001, ((Default) owner.getActivity()).appState, "Failed user auth to a kiosk visit. subjectid: " + ((Default) owner.getActivity()).appState.subjectId, "Failed user auth to a kiosk visit, allowing another try", "", "", "OnReadyListenerForDialogPromptForUserPin");
                AppUtils.logMessage(2, "pass NOT ok", owner.context);
                Toast.makeText(owner.context, "Password not correct", Toast.LENGTH_LONG).show();
                owner.showUserPinDialog();
            }
        }
    }
}
