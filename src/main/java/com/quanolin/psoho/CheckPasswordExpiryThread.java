package com.quanolin.psoho;

class CheckPasswordExpiryThread extends Thread
{
  final Default activity;

  CheckPasswordExpiryThread(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // bgSendPasswordReset runs off the UI thread, with no catch.
    activity.bgSendPasswordReset();
  }
}
