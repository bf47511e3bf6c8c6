package com.quanolin.psoho;

class EnableThread extends Thread
{
  final Default activity;

  EnableThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // Passes true to Default.access$4800 off the UI thread.
    Default.access$4800(activity, true);
  }
}
