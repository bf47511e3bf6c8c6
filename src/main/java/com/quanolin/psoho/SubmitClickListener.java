/*
 * Validates the query form when OK is pressed. It reads the title, description and recipient
 * through getFieldValue. Only when all three are non-empty does it save the query, report "[OK]"
 * and dismiss; otherwise it shows a toast naming what is missing and the dialog stays open.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.Toast;

class SubmitClickListener
  implements View.OnClickListener
{
  final QueryDialog dialog;

  SubmitClickListener(QueryDialog paramQueryDialog)
  {
    this.dialog = paramQueryDialog;
  }

  @Override
  public void onClick(View paramView)
  {
    // str1 collects the missing names, comma-separated, in the order Title, Description,
    // Recipient, for example "Title, Recipient"; i drops to 0 on any gap.
    String str1 = "";
    int i = 1;
    String str2 = this.dialog.getFieldValue("title");
    String str3 = this.dialog.getFieldValue("desc");
    String str4 = this.dialog.getFieldValue("user");
    if (str2.length() == 0)
    {
      if (str1.length() == 0)
      {
        str1 = "Title";
        i = 0;
      }
      else
      {
        str1 = str1 + ", Title";
        i = 0;
      }
    }
    if (str3.length() == 0)
    {
      if (str1.length() == 0)
      {
        str1 = "Description";
        i = 0;
      }
      else
      {
        str1 = str1 + ", Description";
        i = 0;
      }
    }
    if (str4.length() == 0)
    {
      if (str1.length() == 0)
      {
        str1 = "Recipient";
        i = 0;
      }
      else
      {
        str1 = str1 + ", Recipient";
        i = 0;
      }
    }
    if (i != 0)
    {
      this.dialog.saveQuery(this.dialog.study, str2, str3, str4);
      this.dialog.listener.onQueryResult("[OK]");
      this.dialog.dismiss();
    }
    else
    {
      Toast.makeText(this.dialog.context, "The following are required: \n" + str1, Toast.LENGTH_SHORT).show();
    }
  }
}
