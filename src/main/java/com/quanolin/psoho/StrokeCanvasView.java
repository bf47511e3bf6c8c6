/*
 * Records freehand strokes both as Android Paths for drawing and as point strings keyed by stroke
 * number. The point strings are kept in view pixels and on a 0..1000 scale taken from the width
 * and height passed to the constructor. Touch events and loadStrokes both build strokes through
 * beginStroke, extendStroke and endStroke, in that order. onDraw paints the stored Paths,
 * undoStroke drops the newest stroke, and serialize writes the scaled strings in the format
 * loadStrokes reads.
 */
package com.quanolin.psoho;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Freehand drawing view that records its strokes as point lists scaled to 0..1000.
 */
public class StrokeCanvasView extends View implements View.OnTouchListener {
    private String data;
    private boolean readOnly = false;
    private Context context;
    private float strokeWidth = 3;
    private Bitmap image;
    private Paint paint;
    /**
     * Width and height come from the constructor and are the basis for all scaling; onSizeChanged
     * does not update them.
     */
    private int width, height;

    private Canvas canvas;
    private Path path;
    /**
     * Holds the finished strokes as Paths, oldest first; onDraw repaints all of them, and
     * getStrokeCount returns their number.
     */
    private ArrayList strokes;
    private ArrayList undoneStrokes;
    /**
     * Keyed by stroke number, each value is "x,y/x,y/..." in view pixels; scaledPoints holds the
     * same points on the 0..1000 scale and is what serialize writes.
     */
    private LinkedHashMap rawPoints;
    private LinkedHashMap scaledPoints;
    /**
     * Number of the newest stroke, or -1 when there is none. Each beginStroke adds one and each
     * undoStroke subtracts one, so it tracks the highest key in both point maps.
     */
    private int strokeIndex;
    private float lastX;
    private float lastY;


    public StrokeCanvasView(Context context, AttributeSet launchAttributes, int width, int height, String geometryString, Bitmap image,  boolean readOnly, float strokeWidth) {
        super(context);

        // Collections and defaults are set before the try, so the object stays usable if the setup
        // below throws.
        strokes = new ArrayList();
        undoneStrokes = new ArrayList();
        rawPoints = new LinkedHashMap();
        scaledPoints = new LinkedHashMap();
        strokeIndex = -1;
        this.readOnly = false;
        this.strokeWidth = 3;


        try {
            setFocusable(true);
            setFocusableInTouchMode(true);
            setOnTouchListener(this);
            setBackgroundColor(Color.WHITE);

            this.context = context;
            this.strokeWidth = strokeWidth;

            paint = new Paint();
            paint.setAntiAlias(false);
            paint.setDither(false);
            paint.setColor(Color.BLUE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(this.strokeWidth);

            canvas = new Canvas();
            path = new Path();

            this.width = width;
            this.height = height;
            this.data = geometryString;
            this.image = image;
            this.readOnly = readOnly;

            // A null geometry string fails inside loadStrokes, which logs the failure and leaves
            // the view with no strokes.
            loadStrokes(this.data);

        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.524c: "+e.toString(), this.context);e.printStackTrace();
        }
    }


    private String scaledX(float x) {
        try {
            // Maps a pixel x to 0..1000: with width 480, x 240 gives (240*1000)/480 = 500; the
            // cast truncates the float result.
            return String.valueOf((int)((x*1000)/width));
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);e.printStackTrace();
            return null;
        }
    }

    private void beginStroke(float x, float y) {
        // Starting a new stroke discards any undone strokes.
        undoneStrokes.clear();
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        strokeIndex = strokeIndex + 1;
        rawPoints.put(strokeIndex,String.valueOf(x)+","+String.valueOf(y));
        scaledPoints.put(strokeIndex,scaledX(x)+","+scaledY(y));
    }

    private void extendStroke(float x, float y, boolean firstPoint) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // A point closer than 3 pixels to the last one on both axes is dropped, unless firstPoint
        // forces it in.
        if (dx >= 3 || dy >= 3 || firstPoint == true) {
            // The curve uses the previous point as its control and ends halfway to the new one,
            // which smooths the line: from (10,10) to (20,14) it ends at (15,12).
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
            rawPoints.put(strokeIndex,rawPoints.get(strokeIndex)+"/"+String.valueOf(x)+","+String.valueOf(y));
            scaledPoints.put(strokeIndex,scaledPoints.get(strokeIndex)+"/"+scaledX(x)+","+scaledY(y));
        }
    }

    private void loadStrokes(String strokePointList) {
        float lastX;
        float lastY;
        try {
            // for example: 89.00,100.00/100.00,121.00/130.00,124.00|117.00,175.00/173.00,175.00/174.00,200.00
            if (strokePointList.length() != 0) {
                // Strokes are separated by "|", points by "/" and coordinates by ",". Each value
                // is scaled back to pixels, so 500 with width 480 becomes 240.
                String[] strokeList = strokePointList.split("\\|");
                int strokeCount = 0;
                for (String s : strokeList) {
                    int pointCount = 0;
                    String[] strokePoints = s.split("/");
                    for (String p : strokePoints) {
                        if (pointCount == 0) {
                            // The first point starts a stroke and, as on ACTION_DOWN, adds a
                            // forced point one pixel off, so even a one-point stroke has a segment
                            // to draw.
                            lastX = (float) (Float.parseFloat(p.split(",")[0]) / 1000.0 * width);
                            lastY = (float) (Float.parseFloat(p.split(",")[1]) / 1000.0 * height);
                            beginStroke(lastX, lastY);
                            extendStroke(lastX + 1, lastY + 1, true);
                        } else {
                            extendStroke((float) (Float.parseFloat(p.split(",")[0]) / 1000.0 * width), (float) (Float.parseFloat(p.split(",")[1]) / 1000.0 * height), false);
                        }
                        pointCount = pointCount + 1;
                    }
                    endStroke();
                    strokeCount = strokeCount + 1;
                }
            }
        } catch (Exception e) {
            // A malformed point stops the loading; strokes ended before it stay.
            AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);e.printStackTrace();
        }
    }

    private String scaledY(float y) {
        try {
            return String.valueOf((int)((y*1000)/height));
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);e.printStackTrace();
            return null;
        }
    }

    private void endStroke() {
        try {
            // The stroke is closed at the last accepted point, and that point is appended once
            // more to both strings.
            path.lineTo(lastX, lastY);
            canvas.drawPath(path,paint);
            strokes.add(path);
            // A fresh Path keeps later strokes from changing the one just stored in strokes.
            path = new Path();
            rawPoints.put(strokeIndex,rawPoints.get(strokeIndex)+"/"+String.valueOf(lastX)+","+String.valueOf(lastY));
            scaledPoints.put(strokeIndex,scaledPoints.get(strokeIndex)+"/"+scaledX(lastX)+","+scaledY(lastY));
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.524f: "+e.toString(), context);e.printStackTrace();
        }
    }

    /** 
    *@return Number of strokes
    */
    public int getStrokeCount() {
        return strokes.size();
    }

    /** 
    *Remove the last stroke
    */
    public void undoStroke() {
        if (strokes.size() > 0) {
            // Removing the highest key keeps the maps' insertion order, since the next beginStroke
            // reuses that key and its entry goes last again.
            rawPoints.remove(strokeIndex);
            scaledPoints.remove(strokeIndex);
            strokeIndex = strokeIndex - 1;
            undoneStrokes.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    /** 
    * Save the strokes as a string of scaled points: x,y/x,y|x,y/x,y
    */
    public String serialize() {
        try {
            StringBuilder geometryString;

            geometryString = new StringBuilder();
            int i = 0;

            // LinkedHashMap keeps stroke order, so strokes come out oldest first, joined by "|";
            // with no strokes the result is empty.
            Iterator it = scaledPoints.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String value = entry.getValue().toString();
                if (i == 0) {
                    geometryString.append(value);
                } else {
                    geometryString.append("|");
                    geometryString.append(value);
                }
                i = i + 1;
            }
            return geometryString.toString();
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            Iterator strokeIterator = strokes.iterator();
            while (strokeIterator.hasNext()) {
                Path path = (Path) strokeIterator.next();
                canvas.drawPath(path, paint);
            }
            // Outside the loop, path is again the field: the stroke in progress, which is empty
            // between strokes.
            canvas.drawPath(path,paint);
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.524d: "+e.toString(), context);e.printStackTrace();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // In read-only mode, touches are ignored but still consumed, since true is returned.
        if (!readOnly) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    beginStroke(x, y);
                    extendStroke(x + 1, y + 1, true);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    endStroke();
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    extendStroke(x, y, false);
                    invalidate();
                    break;
            }

        }
        return true;
    }

}
