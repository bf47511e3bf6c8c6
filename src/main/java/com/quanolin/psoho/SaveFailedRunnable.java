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
      // Passes false to Default.access$3600; errors are logged, not rethrown.
      Default.access$3600(activity, false);
    } catch (Exception localException) {
      localException.printStackTrace();
      AppUtils.logMessage(3, "EXCEPTION31: " + localException.toString(), Default.appContext);
    }
  }
}
