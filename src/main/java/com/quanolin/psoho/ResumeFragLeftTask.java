package com.quanolin.psoho;

class ResumeFragLeftTask implements Runnable
{
  final Default activity;

  ResumeFragLeftTask(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // Builds the left panel on the UI thread; posted by fragmentAction (PostResumeLeftThread) and
    // again once bgLoadNewDbStaticThenResumeFragLeft has loaded the study definition.
    activity.fragLeft();
  }
}
