/*
 * Draws a rounded bar in two layers: the full width in bgcolor, then from the left a fill whose
 * width is currentCount / maxCount of the whole, clamped to 0..1, in a fixed colour. Each setter
 * stores its value and calls invalidate, so the next onDraw uses it.
 */
package com.synovo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar on the background colour, filled in proportion currentCount / maxCount.
 */
public class SpringProgressView extends View {

	private float maxCount = 100;
	private float currentCount = 0;
	private int bgcolor = Color.DKGRAY;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public SpringProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBgcolor(int bgcolor) {
		this.bgcolor = bgcolor;
		invalidate();
	}

	public void setMaxCount(float maxCount) {
		this.maxCount = maxCount;
		invalidate();
	}

	public void setCurrentCount(float currentCount) {
		this.currentCount = currentCount;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0)
			return;
		// A corner radius of half the height makes both ends of each bar semicircles.
		float round = h / 2f;
		paint.setColor(bgcolor);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, round, round, paint);

		// A count past the maximum fills the whole bar.
		float section = maxCount > 0 ? currentCount / maxCount : 0;
		if (section > 1)
			section = 1;
		if (section <= 0)
			return;
		paint.setColor(Color.parseColor("#94aebb"));
		// For example, currentCount 30 and maxCount 120 give 0.25, so on a 400-pixel-wide view the
		// fill runs from 0 to 100.
		rect.set(0, 0, w * section, h);
		canvas.drawRoundRect(rect, round, round, paint);
	}
}
