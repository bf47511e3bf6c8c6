/*
 * Calls fragTerminate with "ZipScreenshots" on the activity, logging any exception instead of
 * rethrowing it.
 */
package com.quanolin.psoho;

class ZipScreenshotsRunnable implements Runnable
{
  final Default activity;

  ZipScreenshotsRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    try {
      activity.fragTerminate("ZipScreenshots");
    } catch (Exception localException) {
      localException.printStackTrace();
      AppUtils.logMessage(3, "EXCEPTION38: " + localException.toString(), Default.appContext);
    }
  }
}
