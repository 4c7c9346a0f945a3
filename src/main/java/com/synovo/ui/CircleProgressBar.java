package com.synovo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose filled arc is progress out of max, with the PM2.5 value written in its centre.
 */
public class CircleProgressBar extends View {

	private int max = 100;
	private int progress = 0;
	private int pm = 0;

	private Paint ringPaint;
	private Paint arcPaint;
	private Paint textPaint;
	private RectF oval = new RectF();

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.parseColor("#404a52"));
		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setColor(Color.parseColor("#94aebb"));
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setPm(int pm) {
		this.pm = pm;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		int size = Math.min(w, h);
		if (size <= 0)
			return;
		float stroke = size / 12f;
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		float r = (size - stroke) / 2f;
		oval.set(cx - r, cy - r, cx + r, cy + r);

		ringPaint.setStrokeWidth(stroke);
		arcPaint.setStrokeWidth(stroke);
		canvas.drawCircle(cx, cy, r, ringPaint);

		// A reading past the maximum fills the whole ring.
		int p = Math.max(0, Math.min(progress, max));
		if (max > 0 && p > 0)
			canvas.drawArc(oval, -90, 360f * p / max, false, arcPaint);

		textPaint.setTextSize(size / 4f);
		// Baseline moved down by half the text height so the number sits in the centre.
		float y = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
		canvas.drawText("" + pm, cx, y, textPaint);
	}
}
