/*
 * Handles the Close button. If a camera is open, it stops the preview, detaches it from
 * CameraPreview and releases it. It then reports "[OK]" to the PhotoCallback and dismisses the
 * dialog.
 */
package com.quanolin.psoho;

import android.view.View;

class CameraOkListener implements android.view.View.OnClickListener
{
    final CameraDialog dialog;

    CameraOkListener(CameraDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        AppUtils.logMessage(3,"STARTING: dialogcamera.OKListener", dialog.context);
        try {
			// The null check covers the cases where no camera was opened or processPhoto already
			// released it.
			if (dialog.camera != null) {
				dialog.camera.stopPreview();
				dialog.preview.setCamera(null,"dialogcamera.oklistener");
				dialog.camera.release();
				dialog.camera = null;
			}
			dialog.callback.onPhoto("[OK]");
			dialog.dismiss();
        } catch (Exception e) {
			AppUtils.logMessage(3,"EXCEPTION.dialogcamera.oklistener: "+e.toString(), dialog.context);
			e.printStackTrace();
		}
        
    }
}
