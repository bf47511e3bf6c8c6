/*
 * Closes out saving through superSaverClose without showing any toast; it matches
 * SaveExceptionRetryRunnable except for the warning.
 */
package com.quanolin.psoho;

class SaveSucceededRunnable implements Runnable
{
  final Default activity;

  SaveSucceededRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    try {
      // Passes true to superSaverClose; errors are logged, not rethrown.
      activity.superSaverClose(true);
    } catch (Exception localException) {
      localException.printStackTrace();
      AppUtils.logMessage(3, "EXCEPTION32: " + localException.toString(), Default.appContext);
    }
  }
}
