package com.quanolin.psoho;

class PostResumeLeftThread extends Thread
{
  final Default activity;

  PostResumeLeftThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run() {
    // resumeFragLeftRunnable is read when this thread runs, then posted.
    activity.runOnUiThread(activity.resumeFragLeftRunnable);
  }
}
