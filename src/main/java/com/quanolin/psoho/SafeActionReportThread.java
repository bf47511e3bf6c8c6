package com.quanolin.psoho;

class SafeActionReportThread extends Thread
{
  final Default activity;

  SafeActionReportThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    try {
      // Reports the site login to the server as an action alert; sendPotentialActionData skips
      // the call when the device is offline.
      AppUtils.sendPotentialActionData("user: " + activity.appState.userId + ", study: " + activity.appState.studyId + ", site: " + activity.appState.siteId + ", role: " + activity.appState.roleCode, Default.appContext);
    } catch (Exception localException) {
      AppUtils.logMessage(3, "EXCEPTION.SafeActionReport: " + localException.toString(), Default.appContext);
      localException.printStackTrace();
    }
  }
}
