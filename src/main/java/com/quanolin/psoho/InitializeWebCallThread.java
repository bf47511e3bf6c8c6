package com.quanolin.psoho;

class InitializeWebCallThread extends Thread
{
  final Default activity;

  InitializeWebCallThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // bgWebCallInitialize runs off the UI thread, with no catch.
    activity.bgWebCallInitialize();
  }
}
