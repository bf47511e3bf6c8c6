/*
 * Provides a dialog cancel listener whose onCancel does nothing; it keeps a FormView reference
 * that onCancel does not use.
 */
package com.quanolin.psoho;

import android.content.DialogInterface;

/**
 * Ignores the cancellation of a dialog.
 */
class DialogCancelListener implements DialogInterface.OnCancelListener {

    final FormView formViewInstance;
    
    DialogCancelListener (FormView formViewReference) {
        formViewInstance = formViewReference;
    }
    
    @Override
    public void onCancel(DialogInterface dialogwizard) {
    }
    
}
