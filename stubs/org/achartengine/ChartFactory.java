// Stand-in for AChartEngine's ChartFactory: a small working replacement written from this app's calls.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	/** A view drawing the dataset as a line chart with the renderer's settings. */
	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}
}
