/*
 * Writes the picker's choice into the recipient field, id 3000, of the QueryDialog; a "[CANCEL]"
 * result leaves the field unchanged.
 */
package com.quanolin.psoho;

import android.widget.EditText;

class RecipientSelectCallback
  implements ResultCallback
{
  final QueryDialog dialog;

  RecipientSelectCallback(QueryDialog paramQueryDialog)
  {
    this.dialog = paramQueryDialog;
  }

  @Override
  public void onResult(String result)
  {
    if (!result.equals("[CANCEL]"))
    {
      EditText localEditText = (EditText)this.dialog.findViewById(3000);
      localEditText.setText(result);
    }
  }
}
