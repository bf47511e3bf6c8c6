package com.quanolin.psoho;

class ExitCheckRunnable implements Runnable
{
  final Default activity;

  ExitCheckRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    // Dismissed only while it is showing.
    if (activity.mypd.isShowing())
    {
      activity.mypd.dismiss();
    }

    // selectedRecord must not be null; only "OK1" goes on to startDialogSelectStudy.
    if (activity.selectedRecord.equals("OK1"))
    {
      activity.startDialogSelectStudy();
    }
    else
    {
      activity.showLoginDialog("uiTryUserExit.SimpleFail", activity.pendingvisitdate, "");
    }
  }
}
