// Stand-in for AChartEngine's GraphicalView: a small working replacement written from this app's calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import java.util.Map;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A view that draws a line chart of the dataset with the renderer's settings.
 *
 * Layout: the whole view is filled with the margins colour; the plot area is the view less the
 * margins (top, left, bottom, right) and less a strip of one label text size above the bottom
 * margin, where the x text labels go. The y text labels sit left of the plot, aligned by
 * getYLabelsAlign. Unset axis limits are taken as 0 for the minimum and the data's largest value
 * for the maximum. Points outside the x range are clipped. When the renderer's pan is on for x, a
 * horizontal drag moves the shown x range, its width kept, by the distance dragged, never past the
 * pan limits; a vertical drag changes nothing (the app turns y panning off).
 */
public class GraphicalView extends android.view.View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Where the last touch event of a drag was. */
	private float lastTouchX;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/** Redraws with the current data and settings; may be called from any thread. */
	public void repaint() {
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && renderer.isPanXEnabled()) {
			int[] m = renderer.getMargins();
			float width = getWidth() - m[1] - m[3];
			if (width > 0) {
				double[] x = xRange();
				double shift = (lastTouchX - event.getX()) * (x[1] - x[0]) / width;
				double[] limits = renderer.getPanLimits();
				if (limits != null)
					shift = Math.max(limits[0] - x[0], Math.min(limits[1] - x[1], shift));
				renderer.setXAxisMin(x[0] + shift);
				renderer.setXAxisMax(x[1] + shift);
				invalidate();
			}
		}
		lastTouchX = event.getX();
		super.onTouchEvent(event);
		return true;
	}

	/** The shown x range: unset limits are 0 and the data's largest x; never empty. */
	private double[] xRange() {
		double minX = renderer.getXAxisMin();
		double maxX = renderer.getXAxisMax();
		if (Double.isNaN(minX))
			minX = 0;
		if (Double.isNaN(maxX))
			maxX = dataMax(true, minX);
		if (maxX <= minX)
			maxX = minX + 1;
		return new double[] {minX, maxX};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int[] m = renderer.getMargins();
		float labelSize = renderer.getLabelsTextSize();
		float left = m[1];
		float top = m[0];
		float right = getWidth() - m[3];
		float bottom = getHeight() - m[2] - labelSize;

		canvas.drawColor(renderer.getMarginsColor());
		if (right <= left || bottom <= top)
			return;
		if (renderer.isApplyBackgroundColor()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(renderer.getBackgroundColor());
			canvas.drawRect(left, top, right, bottom, paint);
		}

		double[] xRange = xRange();
		double minX = xRange[0];
		double maxX = xRange[1];
		double minY = renderer.getYAxisMin();
		double maxY = renderer.getYAxisMax();
		if (Double.isNaN(minY))
			minY = 0;
		if (Double.isNaN(maxY))
			maxY = dataMax(false, minY);
		if (maxY <= minY)
			maxY = minY + 1;
		float xScale = (float) ((right - left) / (maxX - minX));
		float yScale = (float) ((bottom - top) / (maxY - minY));

		// axes
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);

		// text labels
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(labelSize);
		float gap = labelSize / 4;
		paint.setColor(renderer.getYLabelsColor());
		Paint.Align yAlign = renderer.getYLabelsAlign();
		paint.setTextAlign(yAlign);
		float yLabelX = yAlign == Paint.Align.RIGHT ? left - gap : yAlign == Paint.Align.LEFT ? gap : left / 2;
		for (Map.Entry<Double, String> label : renderer.getYTextLabels().entrySet()) {
			double v = label.getKey();
			if (v < minY || v > maxY)
				continue;
			float y = (float) (bottom - (v - minY) * yScale);
			canvas.drawText(label.getValue(), yLabelX, y + labelSize / 3, paint);
			canvas.drawLine(left - gap, y, left, y, paint);
		}
		paint.setColor(renderer.getXLabelsColor());
		paint.setTextAlign(Paint.Align.CENTER);
		for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
			double v = label.getKey();
			if (v < minX || v > maxX)
				continue;
			float x = (float) (left + (v - minX) * xScale);
			canvas.drawText(label.getValue(), x, bottom + labelSize, paint);
		}

		// series: line, points, values
		int rendererCount = renderer.getSeriesRendererCount();
		if (dataset == null || rendererCount == 0)
			return;
		canvas.save();
		canvas.clipRect(left, 0, right, bottom);
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer r = renderer.getSeriesRendererAt(Math.min(s, rendererCount - 1));
			int n = series.getItemCount();
			float[] xs = new float[n];
			float[] ys = new float[n];
			Path path = new Path();
			for (int i = 0; i < n; i++) {
				xs[i] = (float) (left + (series.getX(i) - minX) * xScale);
				ys[i] = (float) (bottom - (series.getY(i) - minY) * yScale);
				if (i == 0)
					path.moveTo(xs[i], ys[i]);
				else
					path.lineTo(xs[i], ys[i]);
			}
			paint.setColor(r.getColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(r.getLineWidth());
			canvas.drawPath(path, paint);

			float radius = renderer.getPointSize();
			if (r.getPointStyle() == PointStyle.CIRCLE) {
				paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
				for (int i = 0; i < n; i++)
					canvas.drawCircle(xs[i], ys[i], radius, paint);
			}

			if (r.isDisplayChartValues()) {
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(r.getChartValuesTextSize());
				paint.setTextAlign(Paint.Align.CENTER);
				float lastShownX = Float.NEGATIVE_INFINITY;
				for (int i = 0; i < n; i++) {
					if (xs[i] - lastShownX < r.getDisplayChartValuesDistance())
						continue;
					lastShownX = xs[i];
					canvas.drawText(format(series.getY(i)), xs[i], ys[i] - radius - r.getChartValuesSpacing(), paint);
				}
			}
		}
		canvas.restore();
	}

	/** The largest x (or y) in the data, or min when there is none above it. */
	private double dataMax(boolean x, double min) {
		double max = min;
		if (dataset == null)
			return max;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++)
				max = Math.max(max, x ? series.getX(i) : series.getY(i));
		}
		return max;
	}

	/** Whole numbers without decimals, others as they are. */
	private static String format(double value) {
		if (value == Math.rint(value) && !Double.isInfinite(value))
			return String.valueOf((long) value);
		return String.valueOf(value);
	}
}
