/*
 * Resets the activity's left, top, right and dialog modes, then runs saveParticipant on this
 * background thread. It posts audioRunnable to the UI thread on "OK" and subjectRunnable
 * otherwise.
 */
package com.quanolin.psoho;

class SaveParticipantThread extends Thread
{
  final Default activity;

  SaveParticipantThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    activity.appState.modeLeft = "SUBJECTLIST";
    // A logged-in user gets HIDELEFT for modeLeft instead of SUBJECTLIST.
    if (activity.appState.loggedIn) {
      activity.appState.modeLeft = "HIDELEFT";
    }
    activity.appState.modeTop = "SUBJECTLIST";
    activity.appState.modeRight = "SUBJECTLIST";
    activity.appState.modeDialog = "";

    String str1 = "";
    try {
      str1 = activity.saveParticipant();
    }
    catch (Exception localException) {
      AppUtils.logMessage(3, "EXCEPTION saveparticipant general error caught", Default.appContext);
      localException.printStackTrace();
    }

    // Any other result, including the empty string left when saveParticipant throws, is stored in
    // lastTag before subjectRunnable is posted.
    if (str1.equals("OK")) {
      activity.runOnUiThread(activity.audioRunnable);
    } else {
      activity.lastTag = str1;
      activity.runOnUiThread(activity.subjectRunnable);
    }
  }
}
