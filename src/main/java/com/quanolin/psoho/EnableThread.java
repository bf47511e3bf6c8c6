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
    // Passes true to bgSaveVisit off the UI thread.
    activity.bgSaveVisit(true);
  }
}
