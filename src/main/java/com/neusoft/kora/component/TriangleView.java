/*
 * Draws a narrow downward triangle against the right edge and tints part of it with a cover color.
 * onSizeChanged stores the view size, and onDraw uses it to open an offscreen layer, draw the
 * triangle in colorThr, and then draw a rectangle from the left edge with SRC_ATOP. SRC_ATOP keeps
 * the cover color only where triangle pixels already exist. The setters do not invalidate, so new
 * values appear on the next draw.
 */
package com.neusoft.kora.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class TriangleView extends View {

	private int colorThr;
	private int colorCover;
	private float totalW;
	private float totalH;
	/**
	 * Width in pixels of the cover rectangle, measured from the left edge of the view.
	 */
	private float coverWidth = 100;
	private Paint paint;
	private PorterDuffXfermode mPorterDuffXfermode;

	public TriangleView(Context context) {
		super(context);
		init();
	}

	public TriangleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TriangleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		colorThr = Color.WHITE;
		colorCover = Color.BLUE;
		paint = new Paint();
		mPorterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
	}

	public void setCoverWidth(float coverWidth) {
		this.coverWidth = coverWidth;
	}

	public void setColorThr(int color) {
		this.colorThr = color;
	}

	public void setColorCover(int color) {
		this.colorCover = color;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		totalW = w;
		totalH = h;
		super.onSizeChanged(w, h, oldw, oldh);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawColor(Color.TRANSPARENT);
		paint.setColor(colorThr);
		// The offscreen layer makes SRC_ATOP composite against the triangle alone, not against
		// whatever the canvas already holds.
		int saveCount = canvas.saveLayer(0, 0, totalW, totalH, paint, Canvas.ALL_SAVE_FLAG);
		drawTriangle(canvas, paint);
		paint.setXfermode(mPorterDuffXfermode);
		paint.setColor(colorCover);
		drawRect(canvas, paint);
		// The paint is reused on every draw; if SRC_ATOP stayed set, the next triangle would go
		// onto an empty layer and not show.
		paint.setXfermode(null);
		canvas.restoreToCount(saveCount);
	}
	
	private void drawRect(Canvas canvas, Paint paint) {
		RectF rectF = new RectF(0, 0, coverWidth, totalH);
		canvas.drawRect(rectF, paint);
	}
	
	private void drawTriangle(Canvas canvas, Paint paint) {
		Path path = new Path();
		// For a 100 by 50 view the points are (60,0), (100,0) and (80,50). A coverWidth of 60 or
		// less therefore tints none of the triangle.
		path.moveTo(totalW - 40, 0);
		path.lineTo(totalW, 0);
		path.lineTo(totalW - 20, totalH);
		path.close();
		canvas.drawPath(path, paint);
	}

}
