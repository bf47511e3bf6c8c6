/*
 * Turns a header button press into a screen change on the hosting Default activity. It rebuilds
 * the header's button labels from the fragment's shared left and right label strings, takes the
 * label at the fragment's buttonIndex, and then picks one branch: the four icon buttons are
 * matched first by the fragment's lastButtonId, and every other button by its label text in a
 * fixed order, so earlier checks win when a label fits several. Most branches write the activity's
 * appState mode fields (left, top, right, dialog) and then call fragmentAction, dispatchDialogMode
 * or a showProgress method once those modes are in place.
 */
package com.quanolin.psoho;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * The implicit super() call uses the Handler no-argument constructor, so messages are handled on
 * the looper of the thread that creates this handler. All work goes through the fragment's host
 * activity cast to Default; if the fragment is detached, getActivity() returns null and the first
 * field access throws, which the outer catch logs.
 */
class ButtonHandler extends Handler {
    /**
     * Holds the button state read at handling time (lastButtonId, buttonIndex, kioskCanExit), the
     * Context c used for logging and toasts, and the path to the host activity.
     */
    final HeaderFragment fragment;

    ButtonHandler(HeaderFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * msg is never read: the pressed button is identified only by the fragment's lastButtonId and
     * buttonIndex, so both must describe the press being handled when the message is processed.
     */
    @Override
    public void handleMessage(Message msg) {  // dispatches a header button press by its id or label
        AppUtils.logMessage(1, "STARTING: YHeader.handler, runid: " + this.fragment.lastButtonId, this.fragment.c);
        try {
            String processlist = "";
            // Left and right labels are joined with one '|' only when the left string is
            // non-empty, so buttonIndex counts left buttons first and then right ones. For
            // example, left "Home|Sync" and right "Exit" give "Home|Sync|Exit", and index 2 picks
            // "Exit"; with an empty left string, index 0 is the first right label.
            if (HeaderFragment.leftButtonLabels.length() > 0) {
                processlist = new StringBuilder(String.valueOf(processlist)).append(HeaderFragment.leftButtonLabels).append("|").toString();
            }
            processlist = new StringBuilder(String.valueOf(processlist)).append(HeaderFragment.rightButtonLabels).toString();
            String buttontext;
            try {
                // split takes a regular expression, so the bar is escaped; unescaped, "|" would
                // split between every character. String.split also drops trailing empty entries,
                // so "Home||" yields one element.
                String[] processarray = processlist.split("\\|");
                // An index outside the array, negative or past the end, throws here and is caught
                // just below; as the log text says, this is planned, and it leaves the label
                // empty.
                buttontext = processarray[this.fragment.buttonIndex];
            } catch (Exception e) {
                AppUtils.logMessage(2, "planned exception audio button caught, processlist: " + processlist + ", buttonindex: " + this.fragment.buttonIndex, this.fragment.c);
                // buttontext is assigned on both paths, and split never returns null entries, so
                // the equals and contains calls below never see null.
                buttontext = "";
            }
            ((Default)this.fragment.getActivity()).dirtyFlag = 1;
            ((Default)this.fragment.getActivity()).restoreImgId = this.fragment.lastButtonId;
            // Icon button ids are tested before any label, so these four branches run whatever
            // buttontext holds, including the empty label from the catch above.
            if (this.fragment.lastButtonId == 300010) { // audio control button
                AppUtils.logMessage(3, "handler.audiocontrol", this.fragment.c);
                fragment.toggleAudioRecording();
            } else if (this.fragment.lastButtonId == 300011) { // audio playback button
                AppUtils.logMessage(3, "handler.audio playback", this.fragment.c);
                // Playback first stops any running recording: if recordAction(false) returns
                // false, only the microphone failure toast is shown, and the header is refreshed
                // without saving either way before the AUDIOPLAYBACK dialog mode is dispatched.
                if (((Default)this.fragment.getActivity()).recording) {
                    if (!((Default)this.fragment.getActivity()).recordAction(false)) {
                        Toast.makeText(this.fragment.c, "Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
                    }
                    ((Default)this.fragment.getActivity()).refreshHeaderNoSave();
                }
                ((Default)this.fragment.getActivity()).appState.modeDialog = "AUDIOPLAYBACK";
                ((Default)this.fragment.getActivity()).dispatchDialogMode("yheader.runid=button_audiocontrol_playback");
            } else if (this.fragment.lastButtonId == 300012) { // undo button
                AppUtils.logMessage(3, "handler.header undo", this.fragment.c);
                ((Default)this.fragment.getActivity()).undoStroke();
            } else if (this.fragment.lastButtonId == 300013) { // erase button
                AppUtils.logMessage(3, "handler.header erase", this.fragment.c);
                ((Default)this.fragment.getActivity()).toggleEraseMode();
                // Called after toggleEraseMode so the icon is updated once the mode has already
                // changed.
                this.fragment.updateEraserIcon();
            } else if (buttontext.equals(((Default)this.fragment.getActivity()).appState.username)) {
                ((Default)this.fragment.getActivity()).quickUserSwitcher(false);
            } else if (buttontext.startsWith("New")) {
                ((Default)this.fragment.getActivity()).appState.subjectId = "";
                ((Default)this.fragment.getActivity()).addNewSubjectForkDeciderStarter();
            } else if (buttontext.equals("Cancel")) {
                // Only the exact label "Cancel" lands here; "Cancel Query" fails equals and falls
                // through to its own branch further down.
                AppUtils.logMessage(3, "handler.cancel", this.fragment.c);
                ((Default)this.fragment.getActivity()).appState.modeDialog = "CANCEL";
                ((Default)this.fragment.getActivity()).dispatchDialogMode("yheader.hitbutton=cancel");
            } else if (buttontext.contains("Home")) {
                // Any label containing "Home" ends here, ahead of the subject list check; both
                // branches set the same SUBJECTLIST modes and differ only in their log text and
                // the tag given to fragmentAction.
                AppUtils.logMessage(3, "handler.home", this.fragment.c);
                ((Default)this.fragment.getActivity()).appState.modeLeft = "SUBJECTLIST";
                ((Default)this.fragment.getActivity()).appState.modeTop = "SUBJECTLIST";
                ((Default)this.fragment.getActivity()).appState.modeRight = "SUBJECTLIST";
                ((Default)this.fragment.getActivity()).appState.modeDialog = "";
                ((Default)this.fragment.getActivity()).fragmentAction("yheader.hitbutton.home");
            } else if (buttontext.equals("Subject List") || buttontext.equals(AppUtils.getSubjectLabel(this.fragment.c, ((Default)this.fragment.getActivity()).appState.syncTask))) {
                // Matches the fixed label "Subject List" or whatever AppUtils.getSubjectLabel
                // returns for the current syncTask. fragmentAction receives only a tag string, so
                // all four mode fields are written first.
                AppUtils.logMessage(3, "handler.subject list", this.fragment.c);
                ((Default)this.fragment.getActivity()).appState.modeLeft = "SUBJECTLIST";
                ((Default)this.fragment.getActivity()).appState.modeTop = "SUBJECTLIST";
                ((Default)this.fragment.getActivity()).appState.modeRight = "SUBJECTLIST";
                ((Default)this.fragment.getActivity()).appState.modeDialog = "";
                ((Default)this.fragment.getActivity()).fragmentAction("yheader.hitbutton.subjlist");
            } else if (buttontext.equals("Quitter") || buttontext.equals("D\u00e9connexion") || buttontext.equals("Exit") || buttontext.equals("<big>Exit</big>") || buttontext.contains("Logout") || buttontext.contains(((Default)this.fragment.getActivity()).appState.exitLabel) || buttontext.contains(((Default)this.fragment.getActivity()).appState.logoutLabel)) {
                ((Default)this.fragment.getActivity()).startDialogExit("b", false);
            } else if (buttontext.equals("Schedule") || buttontext.contains("Back") || buttontext.contains("Close") || buttontext.contains("Fermer") || buttontext.toLowerCase().contains("kiosk") || buttontext.contains(((Default)this.fragment.getActivity()).appState.closeLabel)) {
                // This branch catches the exact label "Schedule" plus any label containing Back,
                // Close, Fermer, the close label, or "kiosk" in any letter case, since the
                // lowercase test matches "Kiosk" and "KIOSK" alike. While the right pane is
                // VISITSCHEDULE and a user is logged in, it opens the exit dialog instead of
                // navigating.
                if (((Default)this.fragment.getActivity()).appState.modeRight.equals("VISITSCHEDULE") && ((Default)this.fragment.getActivity()).appState.loggedIn) {
                    ((Default)this.fragment.getActivity()).startDialogExit("z180328", false);
                } else {
                    // Any running recording is stopped before leaving the screen; a failed stop
                    // only shows a toast, and the header refresh happens either way.
                    if (((Default)this.fragment.getActivity()).recording) {
                        if (!((Default)this.fragment.getActivity()).recordAction(false)) {
                            Toast.makeText(this.fragment.c, "Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
                        }
                        ((Default)this.fragment.getActivity()).refreshHeaderNoSave();
                    }
                    // Navigates directly only when scrollPosition is not 105 and the fragment's
                    // kioskCanExit flag is false; if either test fails, handleEscape decides how
                    // to leave. For example, scrollPosition 105 goes to handleEscape whatever
                    // kioskCanExit holds, and kioskCanExit true does the same for any position.
                    if (((Default)this.fragment.getActivity()).appState.scrollPosition != 105 && !this.fragment.kioskCanExit) {
                        AppUtils.logMessage(3, "BRANCH FOR IMMEDIATEEXIT", this.fragment.c);
                        if (AppUtils.hasAbortedNewSubject(this.fragment.c, ((Default)this.fragment.getActivity()).appState)) { // a partially created new subject is discarded and the subject list shown
                            AppUtils.logMessage(3, "yheader.BRANCH FOR IMMEDIATEEXIT.discard aborted new subject", this.fragment.c);
                            // The aborted subject is discarded before the modes switch to
                            // SUBJECTLIST, and the screen is restarted through
                            // showProgressThenStart rather than fragmentAction.
                            AppUtils.discardAbortedNewSubject(this.fragment.c, ((Default)this.fragment.getActivity()).appState);
                            ((Default)this.fragment.getActivity()).appState.modeLeft = "SUBJECTLIST";
                            ((Default)this.fragment.getActivity()).appState.modeTop = "SUBJECTLIST";
                            ((Default)this.fragment.getActivity()).appState.modeRight = "SUBJECTLIST";
                            ((Default)this.fragment.getActivity()).showProgressThenStart(false);
                        } else {
                            ((Default)this.fragment.getActivity()).appState.modeLeft = "HIDELEFT";
                            if (((Default)this.fragment.getActivity()).appState.loggedIn) {
                                ((Default)this.fragment.getActivity()).appState.modeLeft = "HIDELEFT";
                            }
                            ((Default)this.fragment.getActivity()).appState.modeTop = "VISITSCHEDULE";
                            ((Default)this.fragment.getActivity()).appState.modeRight = "VISITSCHEDULE";
                            ((Default)this.fragment.getActivity()).appState.modeDialog = "";
                            ((Default)this.fragment.getActivity()).fragmentAction("yheader.hitbutton.branchforimmediateexit");
                        }
                    } else {
                        AppUtils.logMessage(3, "BRANCH FOR PROMPTTOLEAVEHEAVYMODE", this.fragment.c);
                        this.fragment.handleEscape();
                    }
                }
            } else if (buttontext.equals("Visit Details")) {
                ((Default)this.fragment.getActivity()).appState.modeLeft = "SUBJECTLIST";
                ((Default)this.fragment.getActivity()).appState.modeTop = "VISITDETAILS";
                ((Default)this.fragment.getActivity()).appState.modeRight = "VISITDETAILS";
                ((Default)this.fragment.getActivity()).appState.modeDialog = "";
                ((Default)this.fragment.getActivity()).showProgressThenStart(false);
            } else if (buttontext.contains("Start") && buttontext.contains("Visit")) {
                ((Default)this.fragment.getActivity()).appState.modeDialog = "STARTVISIT";
                ((Default)this.fragment.getActivity()).dispatchDialogMode("yheader.hitbutton=start visit");
            } else if (buttontext.contains("Begin") && buttontext.contains("Form")) {
                ((Default)this.fragment.getActivity()).appState.modeDialog = "BEGINFORM";
                ((Default)this.fragment.getActivity()).dispatchDialogMode("yheader.hitbutton = begin form");
            } else if (buttontext.contains("Mark") && buttontext.contains("N/A")) {
                ((Default)this.fragment.getActivity()).appState.modeDialog = "MARKNA";
                ((Default)this.fragment.getActivity()).dispatchDialogMode("yheader.hitbutton = mark na");
            } else if (buttontext.contains("Form") && buttontext.contains("Options")) {
                ((Default)this.fragment.getActivity()).appState.modeDialog = "FORMOPTIONS";
                ((Default)this.fragment.getActivity()).dispatchDialogMode("yheader.hitbutton = form options");
            } else if (buttontext.contains("Submit") && buttontext.contains("Form")) {
                ((Default)this.fragment.getActivity()).appState.modeDialog = "SUBMITFORM";
                ((Default)this.fragment.getActivity()).dispatchDialogMode("yheader.hit button = submit form");
            } else if (buttontext.contains("Submit") && buttontext.contains("Visit")) {
                ((Default)this.fragment.getActivity()).appState.modeDialog = "SUBMITVISIT";
                ((Default)this.fragment.getActivity()).showProgressThenBg(false);
            } else if (buttontext.contains("Create") && buttontext.contains("Query")) {
                ((Default)this.fragment.getActivity()).pendingItems.clear();
                ((Default) this.fragment.getActivity()).appState.modeLeft = "FORMQUERYLIST";
                ((Default) this.fragment.getActivity()).appState.modeTop = "SVSQUERYLAUNCH";
                ((Default) this.fragment.getActivity()).appState.modeRight = "SVSQUERYLAUNCH";
                ((Default) this.fragment.getActivity()).appState.modeDialog = "";
                ((Default) this.fragment.getActivity()).fragmentAction("yheader.hitbutton.createquery");
            } else if (buttontext.contains("Cancel") && buttontext.contains("Query")) {
                ((Default)this.fragment.getActivity()).pendingItems.clear();
                ((Default) this.fragment.getActivity()).appState.modeLeft = "FORMLIST";
                ((Default) this.fragment.getActivity()).appState.modeTop = "SVSLAUNCH";
                ((Default) this.fragment.getActivity()).appState.modeRight = "SVSLAUNCH";
                ((Default) this.fragment.getActivity()).appState.modeDialog = "";
                ((Default) this.fragment.getActivity()).fragmentAction("yheader.hitbutton.cancelquery");
            } else if (buttontext.contains("Save") && buttontext.contains("Query")) {
                ((Default)this.fragment.getActivity()).appState.modeDialog = "SAVEQUERY";
                ((Default)this.fragment.getActivity()).showProgressThenBg(false);
            } else if (buttontext.contains("Query") && buttontext.contains("List")) {
                ((Default)this.fragment.getActivity()).appState.modeLeft = "QUERYLIST";
                ((Default)this.fragment.getActivity()).appState.modeTop = "QUERYLIST";
                ((Default)this.fragment.getActivity()).appState.modeRight = "QUERYLIST";
                ((Default)this.fragment.getActivity()).appState.modeDialog = "";
                ((Default)this.fragment.getActivity()).fragmentAction("yheader.hitbutton.querylist");
            } else if (buttontext.contains("Monitor") && buttontext.contains("Lists")) {
                ((Default)this.fragment.getActivity()).appState.modeDialog = "MONITORLISTS";
                ((Default)this.fragment.getActivity()).dispatchDialogMode("yheader.hitbutton = monitor lists");
            } else if (buttontext.contains("Certification") && buttontext.contains("Lists")) {
                ((Default)this.fragment.getActivity()).appState.modeDialog = "CERTIFICATIONLISTS";
                ((Default)this.fragment.getActivity()).dispatchDialogMode("yheader.hitbutton = cert lists");
            } else if (buttontext.contains("Query") && buttontext.contains("Submit")) {
                ((Default)this.fragment.getActivity()).appState.modeDialog = "QUERYSUBMIT";
                ((Default)this.fragment.getActivity()).showProgressThenBg(false);
            } else if (buttontext.contains("Calendar") && buttontext.contains("Options")) {
                // The calendar options label only shows an informational toast; fragmentAction is
                // still called with its tag, and no mode field is changed.
                Toast.makeText(this.fragment.c, "there are no calendar options at this time", Toast.LENGTH_SHORT).show();
                ((Default)this.fragment.getActivity()).fragmentAction("yheader.hitbutton.calendaroptions");
            } else if (buttontext.contains("Import") && buttontext.contains("List")) {
                ((Default)this.fragment.getActivity()).appState.modeLeft = "SUBJECTLIST";
                ((Default)this.fragment.getActivity()).appState.modeTop = "IMPORTLIST";
                ((Default)this.fragment.getActivity()).appState.modeRight = "IMPORTLIST";
                ((Default)this.fragment.getActivity()).appState.modeDialog = "";
                ((Default)this.fragment.getActivity()).fragmentAction("yheader.hitbutton.importlist");
            } else if (buttontext.contains("Filters") && buttontext.contains("Sorting")) {
                ((Default)this.fragment.getActivity()).appState.modeDialog = "FILTERSSORTING";
                ((Default)this.fragment.getActivity()).dispatchDialogMode("yheader.hitbutton = filters sorting");
            } else if (buttontext.contains("Info")) {
                ((Default)this.fragment.getActivity()).appState.modeDialog = "INFO";
                ((Default)this.fragment.getActivity()).showProgressThenBg(false);
            } else if (buttontext.contains("Menu") || buttontext.equals(((Default)this.fragment.getActivity()).appState.menuLabel)) {
                if (((Default)this.fragment.getActivity()).recording) {
                    if (!((Default)this.fragment.getActivity()).recordAction(false)) {
                        Toast.makeText(this.fragment.c, "Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
                    }
                    ((Default)this.fragment.getActivity()).refreshHeaderNoSave();
                }
                ((Default)this.fragment.getActivity()).appState.modeDialog = "SVSMENU";
                ((Default)this.fragment.getActivity()).showProgressThenBg(false);
            } else if (buttontext.contains("Sync") || buttontext.contains("Actualiser") || buttontext.contains("Refresh") || buttontext.contains("Sync") || buttontext.equals(((Default)this.fragment.getActivity()).appState.syncLabel)) {
                ((Default)this.fragment.getActivity()).appState.modeRight = "SYNC";
                ((Default)this.fragment.getActivity()).appState.modeDialog = "";
                ((Default)this.fragment.getActivity()).fragmentAction("yheader.hitbutton.sync");
            } else if (buttontext.contains("Schedule")) {
                // Reached only by labels that contain "Schedule" without being exactly "Schedule"
                // and without matching an earlier branch such as Back, Close or Sync. So, unless
                // an appState label matches first, "Visit Schedule" lands here, while "Schedule
                // Sync" goes to the sync branch above because that check comes first. The top pane
                // gets VISITSCHEDULESYNCTRIM here, unlike the VISITSCHEDULE top mode set on the
                // immediate-exit path.
                AppUtils.logMessage(3, "handler.schedule", this.fragment.c);
                ((Default)this.fragment.getActivity()).dirtyFlag = 1;
                ((Default)this.fragment.getActivity()).appState.modeLeft = "HIDELEFT";
                ((Default)this.fragment.getActivity()).appState.modeTop = "VISITSCHEDULESYNCTRIM";
                ((Default)this.fragment.getActivity()).appState.modeRight = "VISITSCHEDULE";
                ((Default)this.fragment.getActivity()).appState.modeDialog = "";
                ((Default)this.fragment.getActivity()).fragmentAction("yheader.hitbutton.schedule");
            } else if (buttontext.contains("Pause Audio")) {
                // When recording, recordAction(false) is tried and the "halted" toast follows
                // whether or not it succeeded; when not recording, nothing is shown.
                // fragmentAction runs in both cases.
                if (((Default)this.fragment.getActivity()).recording) {
                    if (!((Default)this.fragment.getActivity()).recordAction(false)) {
                        Toast.makeText(this.fragment.c, "Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
                    }
                    Toast.makeText(this.fragment.c, "Audio recording halted", Toast.LENGTH_SHORT).show();
                }
                ((Default)this.fragment.getActivity()).fragmentAction("yheader.hitbutton.pauseaudio");
            } else if (buttontext.contains("Resume Audio")) {
                // Starts recording only if it is not already running; the success toast shows only
                // when recordAction(true) returns true. fragmentAction is called with the resume
                // tag in every case.
                if (!((Default)this.fragment.getActivity()).recording) {
                    if (!((Default)this.fragment.getActivity()).recordAction(true)) {
                        Toast.makeText(this.fragment.c, "Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
                    } else {
                        // This toast shows only when starting succeeded.
                        Toast.makeText(this.fragment.c, "Audio recording started", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this.fragment.c, "Audio recording already started", Toast.LENGTH_SHORT).show();
                }
                ((Default)this.fragment.getActivity()).fragmentAction("yheader.hitbutton.resumeaudio");
            } else if (buttontext.contains("Test")) {
                ((Default)this.fragment.getActivity()).runTest();
            } else {
                // A label that no branch matched is shown in a toast naming it, so an unhandled
                // header label is visible on screen instead of being ignored.
                Toast.makeText(this.fragment.c, "write handler for: " + buttontext, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any Exception from the label lookup or an action is logged and printed here, not
            // rethrown, so the handler's looper keeps running; mode fields written before the
            // failure keep their new values.
            AppUtils.logMessage(3, "EXCEPTION.yheader.handler: " + e.toString(), this.fragment.c);
            e.printStackTrace();
        }
    }
}
