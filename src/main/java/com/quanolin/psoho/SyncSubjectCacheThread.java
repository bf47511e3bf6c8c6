package com.quanolin.psoho;

class SyncSubjectCacheThread extends Thread
{
  final Default activity;

  SyncSubjectCacheThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // bgUpdateSubjectCache runs off the UI thread, with no catch.
    activity.bgUpdateSubjectCache();
  }
}
