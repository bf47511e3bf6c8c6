/*
 * Logs a start line, then calls firstDialogStarter on the Default activity.
 */
package com.quanolin.psoho;

class FirstDialogRunnable implements Runnable
{
  final Default activity;

  FirstDialogRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  /**
   * Exceptions from firstDialogStarter are logged and swallowed.
   */
  public void run()
  {
    AppUtils.logMessage(3, "STARTING: uiFirstDialog", Default.appContext);
    try {
      activity.firstDialogStarter();
    } catch (Exception localException) {
      // The exception text goes to the app log and the stack trace to standard error.
      AppUtils.logMessage(3, "EXCEPTION.uiFirstDialog: " + localException.toString(), Default.appContext);
      localException.printStackTrace();
    }
  }
}
