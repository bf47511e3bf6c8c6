/*
 * Applies the visit group chosen in the selection dialog, sets the left, top, right and dialog
 * display modes, and asks the activity to rebuild its fragments.
 */
package com.quanolin.psoho;

class VisitGroupSelectListener implements ResultCallback {
    final VisitScheduleFragment owner;

    VisitGroupSelectListener(VisitScheduleFragment visitScheduleFragment) {
        owner = visitScheduleFragment;
    }

    @Override
    public void onResult(String enteredvisitgroup) {
        ((Default) owner.getActivity()).dialogChoice = 0;
        if (enteredvisitgroup.equals("[CANCEL]") == true) {
            //do nothing
        } else {
            // Any choice containing show complete schedule, in any letter case, maps to All
            // Groups; others are stored trimmed, so " Week 2 " becomes "Week 2".
            if (enteredvisitgroup.toLowerCase().contains("show complete schedule") == true) {
                ((Default) owner.getActivity()).appState.visitGroup = "All Groups"; //keep this generic, no localization applied
            } else {
                ((Default) owner.getActivity()).appState.visitGroup = enteredvisitgroup.trim();
            }
            ((Default) owner.getActivity()).appState.modeLeft = "HIDELEFT";
            ((Default) owner.getActivity()).appState.modeTop = "VISITSCHEDULE";
            ((Default) owner.getActivity()).appState.modeRight = "VISITSCHEDULE";
            ((Default) owner.getActivity()).appState.modeDialog = "";

            ((Default) owner.getActivity()).fragmentAction("OnReadyListenerForDialogVisitGroupSelect");
        }
    }
}
