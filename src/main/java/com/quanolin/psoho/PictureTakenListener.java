/*
 * JPEG callback for CameraDialog. It forwards the captured bytes to processPhoto and logs any
 * exception thrown there instead of letting it propagate.
 */
package com.quanolin.psoho;

import android.hardware.Camera;

class PictureTakenListener  implements Camera.PictureCallback
{
	final CameraDialog dialog;

	PictureTakenListener(CameraDialog dialog)
	{
		super();
		this.dialog = dialog;

	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		AppUtils.logMessage(3,"STARTING: jpegCallback", dialog.context);
		try
		{
			//save photo
			dialog.processPhoto(data);
		}
		catch (Exception e)
		{
			AppUtils.logMessage(3,"EXCEPTION.jpegCallback: " + e.toString(), dialog.context);
			e.printStackTrace();
		}
	}
}
