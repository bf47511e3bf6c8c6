/*
 * Calls fragTerminate with "bgX_CHGPW_good", then shows a note saying that a temporary password
 * was sent.
 */
package com.quanolin.psoho;

class PasswordSentRunnable implements Runnable
{
  final Default activity;

  PasswordSentRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    try {
      activity.fragTerminate("bgX_CHGPW_good");

      String str1 = AppUtils.localizeLabel(Default.appContext, activity.appState, "A temporary password has been sent to:", 2, "", false).trim();

      // The email is appended only if the localized label ends with a colon, so "...sent to:"
      // becomes "...sent to: " plus emailStr.
      if (str1.endsWith(":")) {
        str1 = str1 + " " + activity.emailStr;
      }

      activity.showGeneralNote("NEForm", str1, true);
    } catch (Exception localException) {
      localException.printStackTrace();
      AppUtils.logMessage(3, "EXCEPTION53118A: " + localException.toString(), Default.appContext);
    }
  }
}
