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
    // postUiTask runs on this background thread, not the UI thread.
    activity.postUiTask();
  }
}
