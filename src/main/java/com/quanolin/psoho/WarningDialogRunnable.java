package com.quanolin.psoho;

class WarningDialogRunnable implements Runnable
{
  final Default activity;

  WarningDialogRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    try {
      // restoreRunId runs before the warning showing errorStr, and false is passed to
      // showGeneralNote.
      activity.restoreRunId();
      activity.showGeneralNote("Warning", activity.errorStr, false);
    } catch (Exception localException) {
      AppUtils.logMessage(3, "EXCEPTION39: " + localException.toString(), Default.appContext);
      localException.printStackTrace();
    }
  }
}
