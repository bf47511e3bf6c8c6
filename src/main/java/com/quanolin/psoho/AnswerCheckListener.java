/*
 * Checks a typed answer against the stored answer for the current security question and steps
 * through the three-question challenge kept in the activity's pwchallenge and pwAnswerIndex
 * counters. A match moves to the next question or, after the third, opens the login dialog. A miss
 * asks again until pwAnswerIndex reaches 3, which exits, and "[CANCEL]" exits at once.
 */
package com.quanolin.psoho;

class AnswerCheckListener implements NoteCallback {

    final Default activity;
    AnswerCheckListener(Default activity) { this.activity = activity; }

    @Override
    public void onResult(String returnstrByRef) {
        if (returnstrByRef.equals("[CANCEL]")) {
            activity.properExit();
        } else {
            String shouldbe = "";
            // A pwchallenge outside 1 to 3 leaves shouldbe empty, so only an answer that
            // normalizes to an empty string can match.
            if (activity.pwchallenge == 1) { shouldbe = activity.appState.securityAnswer1; }
            else if (activity.pwchallenge == 2) { shouldbe = activity.appState.securityAnswer2; }
            else if (activity.pwchallenge == 3) { shouldbe = activity.appState.securityAnswer3; }
            String combinedanswer = returnstrByRef.trim();
            String answerstored = shouldbe.trim();
            // Both sides lose spaces, periods and apostrophes and are compared ignoring case, so
            // "St. Mary's" and "st marys" both become "stmarys" and match.
            combinedanswer = combinedanswer.replace(" ", "");
            combinedanswer = combinedanswer.replace(".", "");
            combinedanswer = combinedanswer.replace("\'", "");
            combinedanswer = combinedanswer.trim();
            answerstored = answerstored.replace(" ", "");
            answerstored = answerstored.replace(".", "");
            answerstored = answerstored.replace("\'", "");
            answerstored = answerstored.trim();
            if (answerstored.toLowerCase().equals(combinedanswer.toLowerCase())) {
                AppUtils.logMessage(3, "M190923: MATCH (" + answerstored + ")", Default.appContext);
                // The miss counter restarts for each new question, and pwchallenge reaching 4
                // means all three questions were answered.
                activity.pwAnswerIndex = 0;
                activity.pwchallenge += 1;
                if (activity.pwchallenge <= 3) {
                    activity.resetPwQuestionAnswer();
                } else {
                    AppUtils.logMessage(3, "M190923: you win", Default.appContext);
                    activity.showLoginDialog("FirstDialogStarterWithQAROK", "", "");
                }
            } else {
                AppUtils.logMessage(3, "M190923: MISS", Default.appContext);
                activity.pwAnswerIndex += 1;
                if (activity.pwAnswerIndex == 3) {
                    activity.properExit();
                } else {
                    activity.resetPwQuestionAnswer();
                }
            }
        }
    }
}
