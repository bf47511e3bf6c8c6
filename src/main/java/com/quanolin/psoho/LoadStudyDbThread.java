package com.quanolin.psoho;

class LoadStudyDbThread extends Thread
{
  final Default activity;

  LoadStudyDbThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // bgLoadNewDbStaticThenResumeFragLeft runs off the UI thread, with no catch.
    activity.bgLoadNewDbStaticThenResumeFragLeft();
  }
}
