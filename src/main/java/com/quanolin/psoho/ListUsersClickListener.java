/*
 * Opens the recipient picker when the List button is pressed. Any exception is logged with the
 * dialog's context and its stack trace printed, and the form is left as it was.
 */
package com.quanolin.psoho;

import android.view.View;

class ListUsersClickListener
  implements View.OnClickListener
{
  final QueryDialog dialog;

  ListUsersClickListener(QueryDialog paramQueryDialog)
  {
    this.dialog = paramQueryDialog;
  }

  @Override
  public void onClick(View paramView)
  {
    try
    {
      this.dialog.showUserPicker();
      return;
    }
    catch (Exception localException)
    {
      AppUtils.logMessage(3, "EXCEPTION: " + localException.toString(), this.dialog.context);
      localException.printStackTrace();
    }
  }
}
