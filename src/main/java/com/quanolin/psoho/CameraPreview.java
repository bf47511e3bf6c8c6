/*
 * Hosts a camera preview inside a ViewGroup. It measures itself from its layout specs, picks a
 * supported preview size close to that shape, and centers its first child so the child keeps the
 * preview's aspect ratio. The constructor registers this view as a callback on the given
 * SurfaceView's holder, so the surface's lifecycle drives the camera: the display is attached on
 * creation, parameters are applied and the preview started on change, and the preview is stopped
 * on destruction. setCamera supplies the camera these callbacks use; each of them does nothing
 * while the camera is null.
 */
package com.quanolin.psoho;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    private final String tag = "Preview";
    SurfaceView surfaceView;
    SurfaceHolder holder;
    /**
     * Size picked in onMeasure from the supported list; it stays null until a camera has been set,
     * and while it is null onLayout uses the parent's own shape.
     */
    Camera.Size previewSize;
    /**
     * List of Camera.Size entries read in setCamera; while it is null, onMeasure skips choosing
     * previewSize.
     */
    List mSupportedPreviewSizes;
    Camera camera;
    Context context;

    CameraPreview( Context context, SurfaceView surfaceView ) {
        super( context );
        this.context = context;
        this.surfaceView = surfaceView;
        holder = this.surfaceView.getHolder();
        // Registering this object means the holder calls surfaceCreated, surfaceChanged and
        // surfaceDestroyed below as the surface is created, resized and torn down.
        holder.addCallback( this );
        // Push-buffer type is what older platform releases need for a surface fed by the camera;
        // later releases set it themselves and ignore this call.
        holder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
    }

    /**
     * Stores the camera, caches its supported preview sizes and turns on auto focus only when the
     * camera lists that mode. A null camera is stored as is. A failure while reading or setting
     * parameters is logged and swallowed, and the camera field stays set.
     */
    public void setCamera( Camera camera, String whoami ) {
    	AppUtils.logMessage(3,"STARTING: setCamera, whoami: "+whoami,context);
        try {
        	this.camera = camera;
        	if ( this.camera != null ) {
        		mSupportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
        		// Asks for a new measure pass so onMeasure can choose previewSize now that the
        		// size list is known.
        		requestLayout();
        		Camera.Parameters parameters = this.camera.getParameters();
        		List<String> FocusModes = parameters.getSupportedFocusModes();
        		if ( FocusModes.contains( Camera.Parameters.FOCUS_MODE_AUTO ) ) {
        			parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
        			this.camera.setParameters( parameters );
        		} // if
        	} // if
        } catch (Exception e) {
            AppUtils.logMessage(3,"EXCEPTION.setCamera: "+e.toString(),context);
            e.printStackTrace();
        } // try-catch
    } //method
    
    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b ) {
        // The child is placed only when the bounds changed, so a pass with unchanged bounds leaves
        // the child where it was.
        if ( changed && getChildCount() > 0 ) {
            final View child = getChildAt( 0 );
            final int width = r - l;
            final int height = b - t;
            int previewWidth = width;
            int previewHeight = height;
            if ( previewSize != null ) {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
            } // if
            // center the child surfaceview within the parent
            if ( width * previewHeight > height * previewWidth ) {
                final int scaledChildWidth = previewWidth * height / previewHeight;
                child.layout( ( width - scaledChildWidth ) / 2, 0, ( width + scaledChildWidth ) / 2, height );
            } else {
                // Otherwise the parent is relatively taller, so the child fills the width and is
                // centered vertically, with its height scaled by the same ratio.
                final int scaledChildHeight = previewHeight * width / previewWidth;
                child.layout( 0, ( height - scaledChildHeight ) / 2, width, ( height + scaledChildHeight ) / 2 );
            } // if-else
        } // if
    } // method
    
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        final int width = resolveSize( getSuggestedMinimumWidth(), widthMeasureSpec );
        final int height = resolveSize( getSuggestedMinimumHeight(), heightMeasureSpec );
        setMeasuredDimension( width, height );
        // The measured size of this view, not the surface size, is the target for choosing
        // previewSize.
        if ( mSupportedPreviewSizes != null ) {
            previewSize = getOptimalPreviewSize( mSupportedPreviewSizes, width, height );
        } // if
    } // method

    /**
     * Keeps only sizes whose width/height ratio is within 0.1 of w/h and picks the one whose
     * height is nearest h. If no size fits the ratio, it falls back to the nearest height over all
     * sizes. For a 1000x600 target (ratio 1.667), 1280x720 (1.778) and 640x480 (1.333) are
     * rejected and 800x480 wins. A null or empty list returns null.
     */
    private Camera.Size getOptimalPreviewSize( List sizes, int w, int h ) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if ( sizes == null ) {
        	return null;
        } // if
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for ( Camera.Size size : (List<Camera.Size>) sizes ) {
            double ratio = (double) size.width / size.height;
            if ( Math.abs( ratio - targetRatio ) > ASPECT_TOLERANCE ) {
            	continue;
            } // if
            // Strict less-than keeps the earlier entry when two sizes are equally close in height.
            if ( Math.abs( size.height - h ) < minDiff ) {
                optimalSize = size;
                minDiff = Math.abs( size.height - h );
            } // if
        } // for
        if ( optimalSize == null ) {
            minDiff = Double.MAX_VALUE;
            for ( Camera.Size size : (List<Camera.Size>) sizes ) {
                if ( Math.abs( size.height - h ) < minDiff ) {
                    optimalSize = size;
                    minDiff = Math.abs( size.height - h );
                } // if
            } // for
        } // if

        return optimalSize;
        
    } // method

    public void surfaceCreated( SurfaceHolder holder ) {

        try {
        	if ( camera != null ) {
				// The display is bound only here, so a camera set after the surface already exists
				// is not attached by this class until the surface is created again.
				camera.setPreviewDisplay( holder );
        	} // if
        } catch (IOException exception) {
            Log.e( tag, "IOException caused by setPreviewDisplay()", exception );
        } // try-catch
        
    } // method

    public void surfaceDestroyed( SurfaceHolder holder ) {
        if ( camera != null ) {
            // Stops delivering frames while the surface goes away; the camera is not released
            // here.
            camera.stopPreview();
        } // if
    } // method

    public void surfaceChanged( SurfaceHolder holder, int format, int w, int h ) {
        AppUtils.logMessage(3,"STARTING: surfaceChanged",context);
        try {
        	if ( camera != null ) {
        		Camera.Parameters parameters = camera.getParameters();
        		// The preview size is taken from the first entry of the camera's list. It does not
        		// depend on the previewSize chosen in onMeasure, which only steers the child's
        		// layout.
        		Camera.Size mPreviewSize = parameters.getSupportedPreviewSizes().get( 0 ); // << w/e index
        		parameters.setPreviewSize( mPreviewSize.width, mPreviewSize.height );
        		requestLayout();
        		camera.setParameters( parameters );
        		// Parameters are applied before the preview starts, so it starts with the chosen
        		// size and focus mode.
        		camera.startPreview();
        	} // if
        } catch (Exception e) {
		     AppUtils.logMessage(3,"EXCEPTION.surfaceChanged: "+e.toString(),context);
		     e.printStackTrace();
        } // try-catch
    } // method
} // class
