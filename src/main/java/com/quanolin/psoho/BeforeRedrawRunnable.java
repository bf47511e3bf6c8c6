/*
 * Runs formActionRedrawFinisher on the Default activity after logging a start line. Any exception
 * from that call is logged with its text and stack trace and not rethrown.
 */
package com.quanolin.psoho;

class BeforeRedrawRunnable implements Runnable
{
  final Default activity;

  BeforeRedrawRunnable(Default paramDefault)
  {
    this.activity = paramDefault;
  }

  public void run()
  {
    AppUtils.logMessage(3, "STARTING: uiDefault_Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", Default.appContext);
    try {
      activity.formActionRedrawFinisher();
    } catch (Exception localException) {
      AppUtils.logMessage(3, "EXCEPTION72: " + localException.toString(), Default.appContext);
      localException.printStackTrace();
    }
  }
}
