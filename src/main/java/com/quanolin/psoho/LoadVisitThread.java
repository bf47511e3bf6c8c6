package com.quanolin.psoho;

class LoadVisitThread extends Thread
{
  final Default activity;

  LoadVisitThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // bgLoadVisit runs off the UI thread, with no catch.
    activity.bgLoadVisit();
  }
}
