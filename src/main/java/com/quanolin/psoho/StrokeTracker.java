/*
 * Records freehand strokes as Android Path objects and, for each stroke, as two coordinate
 * strings: raw pixel points, and points scaled to a 0-1000 range of the canvas width and height. A
 * stroke is drawn through touchStart, any number of touchMove calls and touchUp; these share the
 * current path and the last point, and touchUp files the path under the stroke's integer key. That
 * key indexes four LinkedHashMaps that have to stay in step. preloadPaths and reloadFromString
 * replay saved scaled data through the same three calls, and getOutput writes it back.
 * validateTrack checks pending strokes against form regions, and undoLast removes the newest
 * stroke and, optionally, the strokes crossing it.
 */
package com.quanolin.psoho;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StrokeTracker {
    public Context context = null;
    public Canvas canvas = null;
    public Path path = null;
    public Paint paint = null;
    public int width = 0;
    public int height = 0;
    public String pathData = null;
    public Bitmap background = null;
    /**
     * Maps a stroke key to its finished Path; filled by touchUp.
     */
    public LinkedHashMap finishedPaths = new LinkedHashMap();
    /**
     * Maps a stroke key to a StringBuilder of pixel points, written as x,y pairs joined by
     * slashes; the highest key marks the stroke in progress or the one last drawn.
     */
    public LinkedHashMap rawPoints = new LinkedHashMap();
    /**
     * Same keys and layout as rawPoints, but each value is a per-mille of width or height; this is
     * the format getOutput emits and the replay methods read.
     */
    public LinkedHashMap scaledPoints = new LinkedHashMap();
    /**
     * Maps a stroke key to a check state: 0 after touchUp, 1 once checkTrackCollision finds no
     * hit.
     */
    public LinkedHashMap pointStates = new LinkedHashMap();
    public boolean multiTrack = false;
    private float strokeWidth = 3;
    /**
     * Last accepted point in pixels; touchMove measures movement from it and touchUp closes the
     * stroke on it.
     */
    private float lastX = 0;
    private float lastY = 0;

    /**
     * Builds a blue, round-capped, non-antialiased stroke paint of the given width and replays any
     * saved pathData. A null pathData fails inside preloadPaths and is only logged there.
     */
    public StrokeTracker( Context context, int width, int height, String pathData, Bitmap background, boolean multiTrack, float strokeWidth ) { 
        try {   
            this.context = context;
            this.strokeWidth = strokeWidth;
        	this.paint = new Paint();
        this.paint.setAntiAlias( false );
        this.paint.setDither( false );
        this.paint.setColor( 0xFF0000FF );
        this.paint.setStyle( Paint.Style.STROKE );
        this.paint.setStrokeJoin( Paint.Join.ROUND );
        this.paint.setStrokeCap( Paint.Cap.ROUND );
        this.paint.setStrokeWidth( this.strokeWidth );
            this.canvas = new Canvas();
            this.path = new Path();
            this.width = width;
            this.height = height;
            this.pathData = pathData;
            this.background = background;
            this.multiTrack = multiTrack;
            // Called last because the replay scales stored per-mille values by width and height
            // and draws with the paint and path, all of which are assigned above.
            this.preloadPaths( this.pathData );
        } catch (Exception e) {
            AppUtils.logMessage( 3, "EXCEPTION.classsignature: " + e.toString(), this.context );
            e.printStackTrace();
        } // try-catch
    } // method

	/**
	 * Converts a pixel x to a truncated per-mille of the width: x 250 on a 500-pixel width gives
	 * 250000/500 = 500, returned as the text "500".
	 */
	private String scaleX( float x ) {
		x *= 1000;
		String newX = null;
		
		try {
			newX = String.valueOf( ( int )( x / this.width ) );
		} catch (Exception e) {
            AppUtils.logMessage( 3, "EXCEPTION.transx: " + e.toString(), this.context );
            e.printStackTrace();
		} // try-catch
		
		return newX;
		
	} // method

	/**
	 * Same conversion as scaleX, measured against the height.
	 */
	private String scaleY( float y ) {
		y *= 1000;
		String newY = null;
		
		try {
			newY = String.valueOf( ( int )( y / this.height ) );
		} catch (Exception e) {
            AppUtils.logMessage( 3, "EXCEPTION.transy: " + e.toString(), this.context );
            e.printStackTrace();
		} // try-catch
		
		return newY;
		
	} // method
	
	/**
	 * Parses strokes separated by | and points separated by /, each point an x,y pair in
	 * per-mille, and replays them as touch events. This fills rawPoints, scaledPoints,
	 * finishedPaths and pointStates exactly as live drawing does. An empty string adds nothing; a
	 * malformed point stops the replay, and the strokes before it are kept.
	 */
	private void preloadPaths( String inputStr ) {
		try {
			if ( inputStr.length() != 0 ) {
				String[] pps = inputStr.split( "\\|" );
				for ( String pathStr : pps ) {
					int j = -1;
					for ( String strObj : pathStr.split( "/" ) ) {
						j++;
						if ( j == 0 ) {
							// Maps per-mille back to pixels: "500,250" on an 800x400 canvas gives
							// the point 400, 100.
							this.lastX = ( float ) ( ( Float.parseFloat( strObj.split( "," )[0] ) / 1000.0 ) * this.width );
							this.lastY = ( float ) ( ( Float.parseFloat( strObj.split( "," )[1] ) / 1000.0 ) * this.height ); 
							this.touchStart( this.lastX, this.lastY );
							// The forced one-pixel move gives even a single-point stroke a
							// drawable segment by skipping the 3-pixel threshold in touchMove; it
							// also records that extra point in both strings.
							this.touchMove( this.lastX + 1, this.lastY + 1, true );
						} else {
							this.touchMove( ( float ) ( ( Float.parseFloat( strObj.split( "," )[0] ) / 1000.0 ) * this.width ), ( float ) ( ( Float.parseFloat( strObj.split( "," )[1] ) / 1000.0 ) * this.height ), false );
						}
					} // for
					// Closes each stroke so it is stored and marked unchecked.
					this.touchUp();
				} // for
			}
		} catch (Exception e) {
			AppUtils.logMessage( 3, "EXCEPTION.preloadpaths: " + e.toString(), this.context );
			e.printStackTrace();
		}
		
	} // method

    /**
     * Returns one above the highest key in rawPoints: keys 0, 1, 2 give 3, and an empty map gives
     * 0 because the scan starts from -1.
     */
    private int nextIndex() {
    	int index = -1;
    	
    	try {
            for ( Iterator it = this.rawPoints.entrySet().iterator(); it.hasNext(); ) {
            	Map.Entry pairs = ( Map.Entry )it.next();
            	if ( ( Integer )pairs.getKey() > index ) {
            		index = ( Integer )pairs.getKey();
            	} // if
            } // for
            index++;
    	} catch (Exception e) {
            AppUtils.logMessage( 3, "EXCEPTION.getnexthashindex: " + e.toString(), this.context );
            e.printStackTrace();
            index = 0;
    	} // try-catch
    	
		return index;
		
    } // method
	
    /**
     * Returns the highest key in rawPoints: keys 0, 1, 2 give 2. An empty map also gives 0
     * although no key 0 exists, which is why callers check the result with containsKey.
     */
    private int lastIndex() {
    	int index = 0;
    	
    	try {
            for ( Iterator it = this.rawPoints.entrySet().iterator(); it.hasNext(); ) {
            	Map.Entry pairs = ( Map.Entry )it.next();
            	if ( ( Integer )pairs.getKey() > index ) {
            		index = ( Integer )pairs.getKey();
            	} // if
            } // for
    	} catch (Exception e) {
            AppUtils.logMessage( 3, "EXCEPTION.getlasthashindex: " + e.toString(), this.context );
            e.printStackTrace();
            index = 0;
    	} // try-catch
    	
		return index;
		
    } // method

    /**
     * Finishes the stroke under the highest key. It ends the path at the last point, stores the
     * path in finishedPaths, appends that point to both coordinate strings, and sets the stroke's
     * state to 0 so it awaits validation.
     */
    public void touchUp() {
    	int lastIndex = 0;
    	try {
    		lastIndex = this.lastIndex();
    		// With no stroke open, a stroke is started at the last point, so a lone touchUp still
    		// yields a stored stroke.
    		if ( !this.rawPoints.containsKey( lastIndex ) ) {
    			this.touchStart( this.lastX, this.lastY );
    			lastIndex = this.lastIndex();
    		} // if
            this.path.lineTo( this.lastX, this.lastY );
            this.canvas.drawPath( this.path, this.paint );
            this.finishedPaths.put( lastIndex, this.path );
            // A fresh Path is needed because the next touchStart resets this.path, which would
            // otherwise wipe the path just stored in finishedPaths.
            this.path = new Path();
            this.rawPoints.put( lastIndex, ( ( StringBuilder )this.rawPoints.get( lastIndex ) ).append( "/" + String.valueOf( this.lastX ) + "," + String.valueOf( this.lastY ) ) );
            this.scaledPoints.put( lastIndex, ( ( StringBuilder )this.scaledPoints.get( lastIndex ) ).append( "/" + this.scaleX( this.lastX ) + "," + this.scaleY( this.lastY ) ) );
            this.pointStates.put( lastIndex, 0 );
		} catch (Exception e) {
            AppUtils.logMessage( 3, "EXCEPTION.touch_up: " + e.toString(), this.context );
            e.printStackTrace();
		}
    } // method
    
    /**
     * Opens a new stroke at x, y under the next free key. It resets the current path and seeds
     * both coordinate strings with the first point; pointStates gets no entry until touchUp.
     */
    public void touchStart( float x, float y ) {
		try {
            this.path.reset();
            this.path.moveTo( x, y );
            this.lastX = x;
            this.lastY = y;
            
            // The key is chosen before either map is written, so both maps receive the same key.
            int index = this.nextIndex();
            this.rawPoints.put( index, new StringBuilder( String.valueOf( x ) + "," + y ) );
            this.scaledPoints.put( index, new StringBuilder( this.scaleX( x ) + "," + this.scaleY( y ) ) );
            
		} catch (Exception e) {
            AppUtils.logMessage( 3, "EXCEPTION.touch_start: " + e.toString(), this.context );
            e.printStackTrace();	
		}
    } // method
    
    /**
     * Extends the open stroke with a quadratic curve and records the point. A move of less than 3
     * pixels on both axes is dropped unless forced is true, and in that case lastX and lastY stay
     * put.
     */
    public void touchMove( float x, float y, boolean forced ) {
    	int step = 0; // progress marker reported in the exception log
    	int index = -999;
    	try {
        	index = this.lastIndex();
        	// With no stroke open, for example on a move before any touchStart, a stroke is
        	// started at this point first.
        	if ( !this.rawPoints.containsKey( index ) ) {
    			AppUtils.logMessage( 3, "EXCEPTION.A.could be fine, touch_move recovery branch engaged", this.context );
    			this.touchStart( x, y );
    			index = this.lastIndex();
    		} // if
    		
        	step = 1;
            float dx = Math.abs( x - this.lastX );
            step = 2;
            float dy = Math.abs( y - this.lastY );
            step = 3;
            if ( dx >= 3 || dy >= 3 || forced ) {
                // The previous point is the control point and the midpoint to the new point is the
                // end, which smooths the line: a move from 0,0 to 10,4 gives a curve ending at
                // 5,2.
                this.path.quadTo( this.lastX, this.lastY, ( x + this.lastX ) / 2, ( y + this.lastY ) / 2 );
                this.lastX = x;
                this.lastY = y;
                step = 4;
                this.rawPoints.put( index, ( ( StringBuilder )this.rawPoints.get( index ) ).append( "/" + String.valueOf( x ) + "," + String.valueOf( y ) ) );
                step = 5;
                this.scaledPoints.put( index, ( ( StringBuilder )this.scaledPoints.get( index ) ).append( "/" + this.scaleX( x ) + "," + this.scaleY( y ) ) );
            } // if
    	} catch (Exception e) {
            AppUtils.logMessage( 3, "EXCEPTION.touch_move (" + step + ", hashindex: " + index + "): " + e.toString(), this.context );
            e.printStackTrace();
    	}
    } // method
    
    /**
     * Clears every stroke map, including pointStates, then replays pathData in the same format as
     * preloadPaths. A null string fails after the clear and is logged, leaving no strokes.
     */
    public void reloadFromString( String pathData ) {
		try {
			this.finishedPaths.clear();
			this.rawPoints.clear();
			this.scaledPoints.clear();
			this.pointStates.clear();
			
            if ( pathData.length() != 0 ) {
                String[] pps = pathData.split( "\\|" );
                for ( String pathStr : pps ) {
                	int j = -1;
                	for ( String strObj : pathStr.split( "/" ) ) {
                		j++;
                		if ( j == 0 ) {
                			this.lastX = ( float ) ( ( Float.parseFloat( strObj.split( "," )[0] ) / 1000.0 ) * this.width );
                			this.lastY = ( float ) ( ( Float.parseFloat( strObj.split( "," )[1] ) / 1000.0 ) * this.height );	
                			this.touchStart( this.lastX, this.lastY );
                			this.touchMove( this.lastX + 1, this.lastY + 1, true );
                		} else {
                			this.touchMove( ( float ) ( ( Float.parseFloat( strObj.split( "," )[0] ) / 1000.0 ) * this.width ), ( float ) ( ( Float.parseFloat( strObj.split( "," )[1] ) / 1000.0 ) * this.height ), false );
                		}
                	} // for
                	this.touchUp();
                } // for
            }
		} catch (Exception e) {
            AppUtils.logMessage( 3, "EXCEPTION.reloadfromstring: " + e.toString(), this.context );
            e.printStackTrace();
		} // try-catch
    } // method
    
    /**
     * Drops the newest finished stroke from finishedPaths, rawPoints and scaledPoints. With
     * wipeout set, it also drops every remaining finished stroke whose filled area meets the
     * removed one. The removed stroke's pointStates entry is not touched here.
     */
    public void undoLast( boolean wipeout ) {
    	Path removeMe = null;
		try {
    		if ( this.finishedPaths.size() > 0 ) {
                int index = this.lastIndex();
                // The path is looked up by the key size minus one. That is the newest key when
                // keys run from 0 without gaps, as they do while strokes are only added. rawPoints
                // and scaledPoints use lastIndex instead.
                removeMe = (Path) this.finishedPaths.get( this.finishedPaths.size() - 1 );
                this.rawPoints.remove( index );
                this.scaledPoints.remove( index );
                this.finishedPaths.remove( this.finishedPaths.size() - 1 );
    		} // if
            if ( wipeout ) { // also remove every finished stroke that intersects the removed one
                AppUtils.logMessage( 3, "wipeout intersecting", this.context );
                // Regions are built against the full canvas rectangle, so only the parts of paths
                // inside the canvas count.
                Region clip = new Region( 0, 0, this.width, this.height );
            	ArrayList removeMebi = new ArrayList();
                Iterator it = this.finishedPaths.entrySet().iterator();
                
                int hitCount = 0;
                while ( it.hasNext() ) {
                    Map.Entry pairs = ( Map.Entry )it.next();
                    int key = ( Integer )pairs.getKey();
                    Path thisPath = ( Path )pairs.getValue();
                    // Both regions are rebuilt for each entry because op with INTERSECT overwrites
                    // region with the intersection.
                    Region region = new Region();
                    region.setPath( removeMe, clip );
                    Region region2 = new Region();
                    region2.setPath( thisPath, clip );
                    // quickReject is a cheap bounds test; op then returns true only if the actual
                    // intersection is non-empty.
                    if ( !region.quickReject( region2 ) ) {
                        if ( region.op( region2, Region.Op.INTERSECT ) ) {
                            removeMebi.add( key );
                            hitCount++;
                        } // if
                    } // if
                } // while
                AppUtils.logMessage( 3, "hitcount: " + hitCount + ", removeme size: " + removeMebi.size(), this.context );
                AppUtils.logMessage( 3, "hashtrackraw size 1: " + this.rawPoints.size(), this.context );
                // Keys are collected first and removed after the loop, because removing from
                // finishedPaths while its iterator is live would make that iterator fail.
                if ( removeMebi.size() > 0 ) {
                    for ( int i = 0; i < removeMebi.size(); i++ ) {
                    	int removeMeBitch = ( Integer ) removeMebi.get( i );
                    	AppUtils.logMessage( 3, "removing hit: " + removeMeBitch, this.context );
                        this.rawPoints.remove( removeMeBitch );
                        this.scaledPoints.remove( removeMeBitch );
                        this.finishedPaths.remove( removeMeBitch );
                    } // for
                } // if     
                AppUtils.logMessage( 3, "hashtrackraw size 2: " + this.rawPoints.size(), this.context );
            } // if
		} catch (Exception e) {
			AppUtils.logMessage( 3, "EXCEPTION.undolast: " + e.toString(), this.context );
			e.printStackTrace();
		} // try-catch
    } // method
    
    /**
     * Walks the stroke's raw pixel points and reports a hit when any point lies inside the form
     * bounds, as judged by AppUtils.isPointInFormBounds, or inside the x1..x2, y1..y2 box of a
     * dojcHash region of type 908, 904 or 901. A stroke with no hit is marked 1, so later
     * validation skips it. A hit on the newest stroke removes it through undoLast, while a hit on
     * an older stroke is only logged. With useCamera set, no points are tested and the stroke
     * counts as having no hit.
     */
    private boolean checkTrackCollision( int trackIndex, QueryRecord formSpec, LinkedHashMap dojcHash, boolean useCamera, String currField ) {
    	boolean hit = false;
    	try {
        	String[] pathCoords = ( ( StringBuilder )this.rawPoints.get( trackIndex ) ).toString().split( "/" );
        	if ( !useCamera ) { // keeping hitdetection for drawn signatures only
            	for ( String strObj : pathCoords ) {
                	// collision with subject outer bounding box detection
    				int drawX = ( int ) Double.parseDouble( strObj.split( "," )[0] );
    				int drawY = ( int ) Double.parseDouble( strObj.split( "," )[1] );
    				// Points are truncated to whole pixels before testing, since raw points are
    				// stored as float text.
    				boolean ret = AppUtils.isPointInFormBounds( this.context, drawX, drawY, formSpec );
    				if ( ret ) {
    					hit = true;
    				} // if
    				// collision with field regions of the listed types
    				Iterator it2 = dojcHash.entrySet().iterator();
    				// The region scan stops at the first hit and the outer loop breaks right
    				// after, so later points are not tested.
    				while ( it2.hasNext() && !hit ) {
    		            Map.Entry pairs2 = ( Map.Entry )it2.next();
    		            ScreenRegion extractedRegion = ( ScreenRegion )pairs2.getValue();
    		            boolean applicableHitType = false;
    		            int fiType = ( Integer )extractedRegion.coords.get( "type" );
    		            if ( fiType == 908 ) { applicableHitType = true; }
    		            else if ( fiType == 904 ) { applicableHitType = true; }
    		            else if ( fiType == 901 ) { applicableHitType = true; }
    		            if ( applicableHitType ) {
                			int x1 = ( Integer )extractedRegion.coords.get( "x1" );
                			int y1 = ( Integer )extractedRegion.coords.get( "y1" );
                			int x2 = ( Integer )extractedRegion.coords.get( "x2" );
                			int y2 = ( Integer )extractedRegion.coords.get( "y2" );
                			// Bounds are inclusive on all four sides.
                			if ( drawX >= x1 && drawX <= x2 ) {
                				if ( drawY >= y1 && drawY <= y2 ) {
                					AppUtils.logMessage( 2, "collision at: " + pairs2.getKey().toString() + ", removing...", this.context );
                					hit = true;
                				} // if                				
                			} // if
    		            } // if
    				} // while-2
    				if ( hit ) {
    					break;
    				} // if
            	} // for
        	} // if
        	
        	if ( !hit ) {
        		this.pointStates.put( trackIndex, 1 );
        	} else if ( trackIndex == this.lastIndex() ) {
        		this.undoLast( false );
        	} else {
        		AppUtils.logMessage( 3, "EXCEPTION tbw for multitrack delete", this.context );
        	} // if-else-if
        	
    	} catch (Exception e) {
        	AppUtils.logMessage( 3, "EXCEPTION.classsignature: " + e.toString(), this.context );
        	e.printStackTrace();
        	hit = false;
    	} // try-catch
    	
    	return hit;
    	
    } // method
    
    /**
     * Runs checkTrackCollision on each stroke whose state is 0 and keeps scanning after a hit.
     * Setting a state to 1 during the loop only replaces an existing key's value, which is not a
     * structural change to the LinkedHashMap, so the iteration continues. undoLast touches only
     * the other maps.
     */
    public boolean validateTrack( QueryRecord formSpec, LinkedHashMap dojcHash, boolean useCamera, String currField ) {
    	boolean hit = false;
    	
        try {
        	// check every track whose state is 0; tracks without a hit are set to 1
        	// if a single hit is present, return true
            Iterator it = this.pointStates.entrySet().iterator();
            while ( it.hasNext() ) {
                Map.Entry pairs = ( Map.Entry )it.next();
                int key = ( Integer )pairs.getKey();
                int value = ( Integer )pairs.getValue();
                if ( value == 0 ) {
                	if ( this.checkTrackCollision( key, formSpec, dojcHash, useCamera, currField + ".ValidateTrack" ) ) {
                		hit = true;
                	} // if
                } // if
            } // while-1
    	} catch (Exception e) {
        	AppUtils.logMessage( 3, "EXCEPTION.validatetrack: " + e.toString(), this.context );
        	e.printStackTrace();
        	hit = false;
    	}
    	
    	return hit;
    	
    } // method
    
    /**
     * Joins each stroke's scaled string with |, in key insertion order, giving the format
     * preloadPaths and reloadFromString read, for example "500,250/510,260|100,100/120,130". With
     * no strokes it returns an empty string.
     */
    public String getOutput() {
    	String outString = "";
    	
    	try {
            
            StringBuilder sb = new StringBuilder();
            int csx = 0;
            for ( Iterator it = this.scaledPoints.entrySet().iterator(); it.hasNext(); ) {
            	Map.Entry pairs = ( Map.Entry )it.next();
            	String sxy = pairs.getValue().toString();
                if ( csx == 0 ) {
                    sb.append( sxy );
                } else {
                    sb.append( "|" + sxy );
                }
                csx++;
            } // for
            if ( sb == null ) {
            	outString = "";
            } else {
            	outString = sb.toString();
            }
        } catch (Exception e) {
            AppUtils.logMessage( 3, "EXCEPTION.getoutput: " + e.toString(), this.context );
            e.printStackTrace();
        } // try-catch
    	
    	return outString;
    	
    } // method
    
} // class
