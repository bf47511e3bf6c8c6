package com.quanolin.psoho;

class AudioProcessingThread extends Thread
{
  final Default activity;

  AudioProcessingThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // bgFormActionRedraw waits briefly off the UI thread, then posts formRedrawRunnable.
    activity.bgFormActionRedraw();
  }
}
