/*
 * Handles ExitDialog's optional Don't Exit button: it reports "[CANCEL]" to the dialog's callback,
 * then dismisses the dialog.
 */
package com.quanolin.psoho;

import android.view.View;

class ExitCancelListener implements android.view.View.OnClickListener
{
    final ExitDialog dialog;

    ExitCancelListener(ExitDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        dialog.callback.onChoice("[CANCEL]");
        dialog.dismiss();
    }
}
