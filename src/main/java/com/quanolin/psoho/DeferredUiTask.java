package com.quanolin.psoho;

class DeferredUiTask implements Runnable
{
  final Default activity;

  DeferredUiTask(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // Runs the pending modeDialog on the UI thread after showProgressThenBg has shown the
    // progress dialog.
    activity.dispatchDialogMode("default.rundispatchdialogmode");
  }
}
