/*
 * Handles Take Photo by asking the camera for a JPEG that is delivered to the dialog's
 * pictureCallback. If no camera was opened, the resulting exception is caught and logged.
 */
package com.quanolin.psoho;

import android.view.View;

class TakePhotoListener implements android.view.View.OnClickListener {
    final CameraDialog dialog;

    TakePhotoListener(CameraDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AppUtils.logMessage(3,"STARTING: PhotoListener", dialog.context);
        try {
			if (dialog.busy == true) {
				//skip if busy taking photos
				AppUtils.logMessage(3,"skipping because of uiblock",dialog.context);
			} else {
				// busy is set before takePicture so that a second tap arriving before the JPEG
				// callback is ignored.
				dialog.busy = true;
				dialog.camera.takePicture(null,null,dialog.pictureCallback); 
			}
        } catch (Exception e) {
			AppUtils.logMessage(3,"EXCEPTION.PhotoListener: "+e.toString(), dialog.context);
			e.printStackTrace();
		}
        
    }
}
