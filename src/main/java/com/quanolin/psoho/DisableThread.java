package com.quanolin.psoho;

class DisableThread extends Thread
{
  final Default activity;

  DisableThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // Passes false to bgSaveVisit off the UI thread.
    activity.bgSaveVisit(false);
  }
}
