/*
 * Closes out saving through superSaverClose without showing any toast, unlike
 * SaveExceptionToastRunnable, which passes the same flag.
 */
package com.quanolin.psoho;

class SaveFailedRunnable implements Runnable
{
  final Default activity;

  SaveFailedRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    try {
      // Passes false to superSaverClose; errors are logged, not rethrown.
      activity.superSaverClose(false);
    } catch (Exception localException) {
      localException.printStackTrace();
      AppUtils.logMessage(3, "EXCEPTION31: " + localException.toString(), Default.appContext);
    }
  }
}
