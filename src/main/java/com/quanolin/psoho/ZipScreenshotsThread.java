package com.quanolin.psoho;

class ZipScreenshotsThread extends Thread
{
  final Default activity;

  ZipScreenshotsThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // bgZipScreenshots runs off the UI thread, with no catch.
    activity.bgZipScreenshots();
  }
}
