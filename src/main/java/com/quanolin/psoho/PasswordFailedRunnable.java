package com.quanolin.psoho;

class PasswordFailedRunnable implements Runnable
{
  final Default activity;

  PasswordFailedRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    try {
      activity.fragTerminate("bgX_CHGPW_bad");

      // Message and emailStr are joined by both a newline and "<br>"; emailStr is added
      // even when empty.
      activity.showGeneralNote("NEForm", AppUtils.localizeLabel(Default.appContext, activity.appState, "Please try again later", 1, "", false) + "\n<br>" + activity.emailStr, true);
    }
    catch (Exception localException) {
      localException.printStackTrace();
      AppUtils.logMessage(3, "EXCEPTION53118B: " + localException.toString(), Default.appContext);
    }
  }
}
