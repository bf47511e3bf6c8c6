/*
 * Runs bgPause3SecThenContinue on the Default activity on this background thread after logging a
 * start line. Exceptions are logged with their stack trace and not rethrown.
 */
package com.quanolin.psoho;

class InitThread extends Thread
{
  final Default activity;

  InitThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    AppUtils.logMessage(3, "STARTING onCreate.bg: ", Default.appContext);
    try {
      activity.bgPause3SecThenContinue();
    } catch (Exception localException) {
      AppUtils.logMessage(3, "EXCEPTION onCreate.bg: " + localException.toString(), Default.appContext);
      localException.printStackTrace();
    }
  }
}
