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
    // Passes false to Default.access$4800 off the UI thread.
    Default.access$4800(activity, false);
  }
}
