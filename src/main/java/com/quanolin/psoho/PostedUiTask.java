package com.quanolin.psoho;

class PostedUiTask implements Runnable
{
  final Default activity;

  PostedUiTask(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // Builds the right panel on the UI thread once the header has been created (postUiTask).
    activity.fragRight();
  }
}
