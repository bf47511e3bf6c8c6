/*
 * Shows a dialog with a live camera preview and hands the captured photo back as a Base64 JPEG
 * string through a PhotoCallback. onCreate builds the layout and creates the CameraPreview.
 * onAttachedToWindow, which runs after it, opens the front camera (falling back to the rear one)
 * and attaches it to that preview. Take Photo goes through TakePhotoListener to
 * Camera.takePicture, and the JPEG bytes come back via PictureTakenListener into processPhoto.
 * Both processPhoto and CameraOkListener stop the preview, detach and release the camera, null the
 * field, call the callback and dismiss. The busy flag is shared with TakePhotoListener so that
 * repeat taps are ignored.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;

public class CameraDialog extends Dialog{

	/**
	 * Created in onCreate. It receives the open camera in onAttachedToWindow and is given null
	 * again before each release.
	 */
	CameraPreview preview;
	/**
	 * Opened in onAttachedToWindow and set back to null once released. It stays null when no
	 * camera feature or usable index is found.
	 */
	Camera camera;
	/**
	 * Base pixel width for every layout size in onCreate, so callers set it before show().
	 */
	public int width = 400;
	public String title = "dialog title";
	public String description = "dialog desc";
	/**
	 * Index returned by findCamera, or -1 when neither facing exists.
	 */
	private int cameraId = 0;
	/**
	 * TakePhotoListener sets this to true before calling takePicture, and while it is true further
	 * taps are only logged.
	 */
	boolean busy = false;
    /**
     * The constructor replaces this default map with the caller's map. That map must not be null,
     * because onCreate calls containsKey on it.
     */
    public LinkedHashMap options = new LinkedHashMap();
    /**
     * Built at field initialization with this dialog, so the callback passed to takePicture routes
     * the JPEG bytes into processPhoto.
     */
    Camera.PictureCallback pictureCallback = new PictureTakenListener(this);

	Context context;
	private String tag;
	/**
	 * Receives either the Base64 JPEG from processPhoto or "[OK]" from the Close button.
	 */
	PhotoCallback callback;
	/**
	 * onCreate reads portrait and backgroundColor from it and passes it to the header builder.
	 */
	public QueryRecord theme;

	public CameraDialog(Context context, String tag, PhotoCallback callback, QueryRecord theme,
						LinkedHashMap options) {
		super(context, R.style.ThemeDialogCustom);
		this.context = context;
		this.tag = tag;
		this.callback=callback;
		this.theme = theme;
		this.options = options;
	}

	/**
	 * Returns -1 when no camera of either facing exists or the query throws. Example: with camera
	 * 0 back and camera 1 front, "front" gives 1; with only camera 0 back, "front" still gives 0.
	 */
	private int findCamera(String type) {
		//finds any kind of camera interface, preferring the requested facing
		final String logTag = "findFrontFacingCamera";
		AppUtils.logMessage(3,"STARTING: "+logTag, context);
		int camid = -1;
		try {
			int numberOfCameras = Camera.getNumberOfCameras();
			int frontCameraId = -1;
			int rearCameraId = -1;
			Camera.CameraInfo cameraInfo = null;
			for (int i = 0; i < numberOfCameras; i++) {
				cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					// Only the first index of each facing is kept, so with front cameras at 1 and
					// 2 the lower index 1 wins.
					if (frontCameraId == -1) {
						frontCameraId = i;
					}
				} else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					if (rearCameraId == -1) {
						rearCameraId = i;
					}
				}
			}
			// type must not be null, and any value other than "front" (case-insensitive) prefers
			// the rear camera.
			if (type.toLowerCase().equals("front")) {
				if (frontCameraId != -1) {
					camid= frontCameraId;
				} else if (rearCameraId != -1) {
					camid= rearCameraId;
				} 
			} else {
				if (rearCameraId != -1) {
					camid= rearCameraId;
				} else if (frontCameraId != -1) {
					camid= frontCameraId;
				} 
			}
		} catch (Exception e) {
			AppUtils.logMessage(3,"EXCEPTION."+logTag+": "+e.toString(), context);
			e.printStackTrace();
		}
		return camid;
	}

	/**
	 * If the method lookup or the call throws, the camera keeps its default display orientation.
	 * With the 90 that onAttachedToWindow passes, the preview is turned a quarter turn clockwise.
	 */
	protected void setCameraOrientation(Camera camera, int rotation) {
		try {
			//invoked by reflection, failures are ignored
			Class<?> myCameraClass = camera.getClass();
			Method myMethod = myCameraClass.getMethod("setDisplayOrientation", int.class);
			if (myMethod != null) {
				myMethod.invoke(camera,rotation);
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Turns the JPEG bytes into a 768x768 bitmap, rotates it by -90 via AppUtils.rotateBitmap, and
	 * re-encodes it at JPEG quality 50 as Base64. It then releases the camera, passes the string
	 * to callback and dismisses. If any step throws, the exception is only logged: the camera
	 * stays open and the dialog stays showing.
	 */
	protected void processPhoto(byte[] data) {
		final String logTag = "GetPhoto";
		AppUtils.logMessage(3,"STARTING: "+logTag, context);
		try {
			//decode and scale internally
			final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inPreferredConfig = AppUtils.bitmapConfig;
			bitmapOptions.inDither = true;
			bitmapOptions.inScaled = false; //do not scale by density
			final Bitmap loadedBitmapOriginal = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);
			// Flag value 2 is Paint.FILTER_BITMAP_FLAG, which gives filtered scaling in the
			// drawBitmap below.
			final Paint paint = new Paint(2);
			final Bitmap backBitmap = Bitmap.createBitmap(768, 768, AppUtils.bitmapConfig);
			final Canvas localCanvas = new Canvas(backBitmap);
			RectF rectBoundaries=new RectF(0,0,768,768);
			// The whole image is stretched into the square without keeping its aspect. A 1600x1200
			// capture is scaled by 0.48 across and 0.64 down.
			localCanvas.drawBitmap(loadedBitmapOriginal, null, rectBoundaries, paint);

			//rotate bitmap
			final Bitmap rotatedBitmap = AppUtils.rotateBitmap(context, backBitmap, -90);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
			// Base64.DEFAULT inserts line breaks, so the receiver gets a wrapped string.
			final String encodedString = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
			outputStream.flush();
			outputStream.close();
			//stop and release camera
			camera.stopPreview();
			preview.setCamera(null,"getphoto");
			camera.release();
			camera = null;
			// The callback runs before dismiss, so it fires while the dialog is still showing.
			callback.onPhoto(encodedString);
			dismiss();
		} catch (Exception e) {
			AppUtils.logMessage(3,"EXCEPTION."+logTag+": "+e.toString(), context);
			e.printStackTrace();
		}
	}
    /**
     * Depends on onCreate having created preview already, since the last step hands it the camera.
     * With no camera feature or no usable index, it only shows a toast and logs, leaving camera
     * null. An exception in any step is only logged.
     */
    @Override  
    public void onAttachedToWindow() {
		super.onAttachedToWindow();
		final String logTag = "DialogCamera.onAttachedToWindow";
		AppUtils.logMessage(3,"STARTING: "+logTag, context);
		try {
			//test if camera exists
			PackageManager localPackageManager = context.getPackageManager();
			if (!localPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				Toast.makeText(context, "No camera on this device", Toast.LENGTH_LONG).show();
				AppUtils.logMessage(3,"EXCEPTION.No camera on this device", context);
			} else {
				cameraId = findCamera("front");
				if (cameraId < 0) {
					Toast.makeText(context, "Could not find camera interface", Toast.LENGTH_LONG).show();
					AppUtils.logMessage(3,"EXCEPTION.Could not find camera interface", context);
				} else {
					AppUtils.logMessage(3,"camerid: "+cameraId, context);
					camera=Camera.open(cameraId);
					setCameraOrientation(camera, 90);
					camera.startPreview();
					preview.setCamera(camera,"dialogcamera.onattachedtowindow");
				}
			}
		} catch (Exception e) {
			AppUtils.logMessage(3,"EXCEPTION."+logTag+": "+e.toString(), context);
			e.printStackTrace();
		}
    }
    /**
     * Builds the content from top to bottom inside a ScrollView: header, spacer, square preview,
     * spacer, the Take Photo and Close row, and a final spacer. theme.portrait is what selects 90
     * over 50.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Content width is 50% of width, or 90% with enabled, so 400 gives 200 or 360.
		int usePercent = 50;
		if (theme.portrait) {
            usePercent = 90;
        } 
		LinearLayout linearLayout = AppUtils.createLinearLayout(context,"vert", width * usePercent / 100, 0, Gravity.TOP, 0, 0);
		if (options.containsKey("pageBackgroundColor")) {
			linearLayout.setBackgroundColor(AppUtils.parseFillColor(context,options.get("pageBackgroundColor").toString(),Color.WHITE)); //background
		} else {
			linearLayout.setBackgroundColor(theme.backgroundColor); //background
		}
		//
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//header section
		LinearLayout linearLayoutHeader= AppUtils.createTitleSection(context, theme,title,width, usePercent, false, false);
		linearLayout.addView(linearLayoutHeader);
		//spacing
		linearLayout.addView(AppUtils.createSizedLayout(context, 10,10));
		//video section
		int previewWidth = width * (usePercent-5)/100;
		final LinearLayout linearLayoutContent = AppUtils.createLinearLayout(context,"vert", width*usePercent/100, previewWidth, Gravity.CENTER, 0, 0);
		SurfaceView surfaceView = new SurfaceView(context); 
        LayoutParams layoutParams = new LayoutParams(previewWidth, previewWidth);
        surfaceView.setLayoutParams(layoutParams);
        surfaceView.setId(999);
        // preview is created here, which is why onAttachedToWindow and processPhoto rely on
        // onCreate having run first.
        preview = new CameraPreview (context,surfaceView);
        preview.setKeepScreenOn(true);
		// Both the sized SurfaceView and the CameraPreview built on it are added to the content
		// column.
		linearLayoutContent.addView(surfaceView);
		linearLayoutContent.addView(preview);
		linearLayout.addView(linearLayoutContent);
		//spacing
		linearLayout.addView(AppUtils.createSizedLayout(context, 20,20));
		//buttons
		LinearLayout linearLayoutButton = new LinearLayout(context);
		linearLayoutButton.setOrientation(LinearLayout.HORIZONTAL);
        linearLayoutButton.setGravity(Gravity.CENTER);
		LayoutParams lineLayoutparams = new LinearLayout.LayoutParams(width*usePercent/100, LayoutParams.WRAP_CONTENT);
		linearLayoutButton.setLayoutParams(lineLayoutparams);
		Button set = new Button(context);
		set.setGravity(Gravity.CENTER);
		CharSequence buttonLabel = "Take Photo";
		buttonLabel = AppUtils.formatHtml(buttonLabel.toString(),AppUtils.demoModeEnabled,AppUtils.auditEnabled,true);
		set.setText(buttonLabel);
		set.setTextColor(Color.BLUE);
		set.setOnClickListener(new TakePhotoListener(this));
		linearLayoutButton.addView(set);
		linearLayoutButton.addView(AppUtils.createSizedLayout(context, 25,25));
		buttonLabel = "Close";
		buttonLabel = AppUtils.formatHtml(buttonLabel.toString(),AppUtils.demoModeEnabled,AppUtils.auditEnabled,true);
		Button okay = new Button(context);
		okay.setGravity(Gravity.CENTER);
		okay.setText(buttonLabel);
		okay.setTextColor(Color.BLUE);
		okay.setOnClickListener(new CameraOkListener(this));
		linearLayoutButton.addView(okay);
		linearLayout.addView(linearLayoutButton);
		//spacing
		linearLayout.addView(AppUtils.createSizedLayout(context, 20,20));
		//set scrolled
        ScrollView scroller = new ScrollView(context);
        scroller.addView(linearLayout);
		setContentView(scroller);
	}
	/**
	 * Returns true, marking the key handled here, for every key except back, home and call, which
	 * return false. super.onKeyDown is never called.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal = true;
 	    //consume all keys except back, home and call
  	    if(keyCode==KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_HOME||keyCode==KeyEvent.KEYCODE_CALL){ 
 	        returnVal = false;   
 	    }
 	    return returnVal;
 	} 
}
