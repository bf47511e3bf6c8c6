package com.quanolin.psoho;

class RefreshLeftUiThread extends Thread
{
  final Default activity;

  RefreshLeftUiThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // refreshLeftUi runs on this background thread, not the UI thread.
    activity.refreshLeftUi();
  }
}
