package com.quanolin.psoho;

class DelayedCallThread extends Thread
{
  final Default activity;

  DelayedCallThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run() {
    try {
      // An interrupt cuts the 50 ms wait short, but postScheduledUiTask still runs on this thread.
      Thread.sleep(50L);
    } catch (Exception localException) {
    }
    activity.postScheduledUiTask();
  }
}
