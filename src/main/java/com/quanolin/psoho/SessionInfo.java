/*
 * Builds, in its constructor, one Arial typeface loaded from the app's assets and a fixed palette
 * of TextPaint and Paint objects that drawing code reads through public fields. Every paint is
 * anti-aliased. Plain paints keep the default FILL style, while each ...StrokePaint switches to
 * STROKE with a width of 2 or 4 pixels. Because the fields are public and mutable, a change made
 * by one caller is seen by every other user of the same instance.
 */
package com.quanolin.psoho;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public class SessionInfo
{
	/**
	 * None of the paints built here has this typeface set; a caller has to apply it to a paint
	 * itself.
	 */
	public Typeface typeface;

	/**
	 * Kept from the constructor, where it only supplies the asset manager for the typeface.
	 */
	private Context context;

	/**
	 * TextPaint fields set only colour and anti-aliasing, so text size and typeface stay at their
	 * defaults until a caller changes them.
	 */
	public TextPaint blackText;
	public TextPaint grayText;
	public TextPaint blueText;
	public TextPaint whiteText;

	public Paint whitePaint;
	public Paint pinkPaint;
	public Paint lightGrayPaint;
	public Paint dustyRosePaint;
	public Paint grayPaint;
	public Paint paleYellowPaint;
	public Paint yellowPaint;
	public Paint blackPaint;
	/**
	 * The number in each alpha field name is the 0 to 255 alpha value, not a percentage: 200 is
	 * about 78% opaque (200/255).
	 */
	public Paint blackAlpha200Paint;
	public Paint blackAlpha25Paint;
	public Paint blackAlpha51Paint;
	public Paint blackAlpha102Paint;
	public Paint blackAlpha191Paint;
	public Paint blackStrokePaint;
	public Paint greenStrokePaint;
	public Paint navyPaint;
	public Paint bluePaint;
	public Paint redPaint;
	public Paint blueStrokePaint;
	public Paint redStrokePaint;
	public Paint whiteAlpha32Paint;
	public Paint whiteAlpha64Paint;
	public Paint whiteAlpha128Paint;
	public Paint yellowAlpha128Paint;
	public Paint redAlpha128Paint;
	public Paint redAlpha128StrokePaint;
	public Paint greenAlpha128Paint;
	public Paint greenAlpha128StrokePaint;
	public Paint blueAlpha128Paint;
	public Paint blueAlpha128StrokePaint;
	public Paint purpleAlpha128Paint;
	public Paint purpleAlpha128StrokePaint;

	public SessionInfo(Context context)
	{
		this.context = context;

		// createFromAsset throws if fonts/arial.ttf is missing from the assets, so construction
		// fails instead of falling back to a system font.
		this.typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/arial.ttf");

		this.blackText = new TextPaint();
		this.blackText.setColor(Color.BLACK);
		this.blackText.setAntiAlias(true);

		this.grayText = new TextPaint();
		this.grayText.setColor(Color.GRAY);
		this.grayText.setAntiAlias(true);

		this.blueText = new TextPaint();
		this.blueText.setColor(Color.BLUE);
		this.blueText.setAntiAlias(true);

		this.whiteText = new TextPaint();
		this.whiteText.setColor(Color.WHITE);
		this.whiteText.setAntiAlias(true);

		this.whitePaint = new Paint();
		this.whitePaint.setColor(Color.WHITE);
		this.whitePaint.setAntiAlias(true);

		this.pinkPaint = new Paint();
		// Color.rgb returns a fully opaque colour (alpha 255) from the three channel values.
		this.pinkPaint.setColor(Color.rgb(255, 182, 193));
		this.pinkPaint.setAntiAlias(true);

		this.lightGrayPaint = new Paint();
		this.lightGrayPaint.setColor(Color.rgb(230, 230, 230));
		this.lightGrayPaint.setAntiAlias(true);

		this.dustyRosePaint = new Paint();
		this.dustyRosePaint.setColor(Color.rgb(222, 195, 195));
		this.dustyRosePaint.setAntiAlias(true);

		this.grayPaint = new Paint();
		this.grayPaint.setColor(Color.LTGRAY);
		this.grayPaint.setAntiAlias(true);

		this.paleYellowPaint = new Paint();
		this.paleYellowPaint.setColor(Color.rgb(255, 255, 150));
		this.paleYellowPaint.setAntiAlias(true);

		this.yellowPaint = new Paint();
		this.yellowPaint.setColor(Color.YELLOW);
		this.yellowPaint.setAntiAlias(true);

		this.blackPaint = new Paint();
		this.blackPaint.setColor(Color.BLACK);
		this.blackPaint.setAntiAlias(true);

		this.blackAlpha200Paint = new Paint();
		this.blackAlpha200Paint.setColor(Color.BLACK);
		// setAlpha has to follow setColor, because setColor(Color.BLACK) resets alpha to 255; in
		// the other order this paint would draw solid black.
		this.blackAlpha200Paint.setAlpha(200);
		this.blackAlpha200Paint.setAntiAlias(true);

		this.blackAlpha25Paint = new Paint();
		this.blackAlpha25Paint.setColor(Color.BLACK);
		this.blackAlpha25Paint.setAlpha(25); // 10% opacity
		this.blackAlpha25Paint.setAntiAlias(true);

		this.blackAlpha51Paint = new Paint();
		this.blackAlpha51Paint.setColor(Color.BLACK);
		this.blackAlpha51Paint.setAlpha(51); // 20% opacity
		this.blackAlpha51Paint.setAntiAlias(true);

		this.blackAlpha102Paint = new Paint();
		this.blackAlpha102Paint.setColor(Color.BLACK);
		this.blackAlpha102Paint.setAlpha(102); // 40% opacity
		this.blackAlpha102Paint.setAntiAlias(true);

		this.blackAlpha191Paint = new Paint();
		this.blackAlpha191Paint.setColor(Color.BLACK);
		this.blackAlpha191Paint.setAlpha(191); // 75% opacity
		this.blackAlpha191Paint.setAntiAlias(true);

		this.blackStrokePaint = new Paint();
		this.blackStrokePaint.setColor(Color.BLACK);
		// Stroke width is in pixels and is not scaled for screen density, so the same width looks
		// thinner on denser screens.
		this.blackStrokePaint.setStrokeWidth(2);
		// STROKE draws only the outline; without it the paint would fill shapes with colour.
		this.blackStrokePaint.setStyle(Paint.Style.STROKE);
		this.blackStrokePaint.setAntiAlias(true);

		this.greenStrokePaint = new Paint();
		this.greenStrokePaint.setColor(Color.GREEN);
		// The green and red outlines are twice as wide as the black and blue ones, 4 pixels
		// against 2.
		this.greenStrokePaint.setStrokeWidth(4);
		this.greenStrokePaint.setStyle(Paint.Style.STROKE);
		this.greenStrokePaint.setAntiAlias(true);

		this.navyPaint = new Paint();
		this.navyPaint.setColor(Color.rgb(0, 0, 175));
		this.navyPaint.setAntiAlias(true);

		this.bluePaint = new Paint();
		this.bluePaint.setColor(Color.BLUE);
		this.bluePaint.setAntiAlias(true);

		this.redPaint = new Paint();
		this.redPaint.setColor(Color.RED);
		this.redPaint.setAntiAlias(true);

		this.blueStrokePaint = new Paint();
		this.blueStrokePaint.setColor(Color.BLUE);
		this.blueStrokePaint.setStrokeWidth(2);
		this.blueStrokePaint.setStyle(Paint.Style.STROKE);
		this.blueStrokePaint.setAntiAlias(true);

		this.redStrokePaint = new Paint();
		this.redStrokePaint.setColor(Color.RED);
		this.redStrokePaint.setStrokeWidth(4);
		this.redStrokePaint.setStyle(Paint.Style.STROKE);
		this.redStrokePaint.setAntiAlias(true);

		this.whiteAlpha32Paint = new Paint();
		this.whiteAlpha32Paint.setColor(Color.WHITE);
		// An alpha of 32 gives about 12.5% opacity, so this white only faintly lightens what lies
		// beneath it.
		this.whiteAlpha32Paint.setAlpha(32);
		this.whiteAlpha32Paint.setAntiAlias(true);

		this.whiteAlpha64Paint = new Paint();
		this.whiteAlpha64Paint.setColor(Color.WHITE);
		this.whiteAlpha64Paint.setAlpha(64);
		this.whiteAlpha64Paint.setAntiAlias(true);

		this.whiteAlpha128Paint = new Paint();
		this.whiteAlpha128Paint.setColor(Color.WHITE);
		this.whiteAlpha128Paint.setAlpha(128);
		this.whiteAlpha128Paint.setAntiAlias(true);

		this.yellowAlpha128Paint = new Paint();
		this.yellowAlpha128Paint.setColor(Color.YELLOW);
		this.yellowAlpha128Paint.setAlpha(128);
		this.yellowAlpha128Paint.setAntiAlias(true);

		this.redAlpha128Paint = new Paint();
		this.redAlpha128Paint.setColor(Color.RED);
		this.redAlpha128Paint.setAlpha(128);
		this.redAlpha128Paint.setAntiAlias(true);

		this.redAlpha128StrokePaint = new Paint();
		this.redAlpha128StrokePaint.setColor(Color.RED);
		// Combines the half alpha with a 2-pixel outline; the same setColor, setAlpha, stroke
		// order recurs in the stroke paints that follow.
		this.redAlpha128StrokePaint.setAlpha(128); // 50% opacity
		this.redAlpha128StrokePaint.setStrokeWidth(2);
		this.redAlpha128StrokePaint.setStyle(Paint.Style.STROKE);
		this.redAlpha128StrokePaint.setAntiAlias(true);

		this.greenAlpha128Paint = new Paint();
		this.greenAlpha128Paint.setColor(Color.GREEN);
		this.greenAlpha128Paint.setAlpha(128); // 50% opacity
		this.greenAlpha128Paint.setAntiAlias(true);

		this.greenAlpha128StrokePaint = new Paint();
		this.greenAlpha128StrokePaint.setColor(Color.GREEN);
		this.greenAlpha128StrokePaint.setAlpha(128); // 50% opacity
		this.greenAlpha128StrokePaint.setStrokeWidth(2);
		this.greenAlpha128StrokePaint.setStyle(Paint.Style.STROKE);
		this.greenAlpha128StrokePaint.setAntiAlias(true);

		this.blueAlpha128Paint = new Paint();
		this.blueAlpha128Paint.setColor(Color.BLUE);
		this.blueAlpha128Paint.setAlpha(128); // 50% opacity
		this.blueAlpha128Paint.setAntiAlias(true);

		this.blueAlpha128StrokePaint = new Paint();
		this.blueAlpha128StrokePaint.setColor(Color.BLUE);
		this.blueAlpha128StrokePaint.setAlpha(128); // 50% opacity
		this.blueAlpha128StrokePaint.setStrokeWidth(2);
		this.blueAlpha128StrokePaint.setStyle(Paint.Style.STROKE);
		this.blueAlpha128StrokePaint.setAntiAlias(true);

		this.purpleAlpha128Paint = new Paint();
		// Color.rgb gives an opaque purple, and the setAlpha call after it is what makes this
		// paint translucent.
		this.purpleAlpha128Paint.setColor(Color.rgb(160, 32, 240));
		this.purpleAlpha128Paint.setAlpha(128); // 50% opacity
		this.purpleAlpha128Paint.setAntiAlias(true);

		this.purpleAlpha128StrokePaint = new Paint();
		this.purpleAlpha128StrokePaint.setColor(Color.rgb(160, 32, 240));
		this.purpleAlpha128StrokePaint.setAlpha(128); // 50% opacity
		this.purpleAlpha128StrokePaint.setStrokeWidth(2);
		this.purpleAlpha128StrokePaint.setStyle(Paint.Style.STROKE);
		this.purpleAlpha128StrokePaint.setAntiAlias(true);
	}
}
