// Stand-in for AChartEngine's XYMultipleSeriesDataset: a small working replacement written from this app's calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The series a chart draws; series i is drawn with the renderer's series renderer i.
 */
public class XYMultipleSeriesDataset {
	private final List<XYSeries> series = new ArrayList<XYSeries>();

	public void addSeries(XYSeries s) {
		series.add(s);
	}

	public void clear() {
		series.clear();
	}

	public int getSeriesCount() {
		return series.size();
	}

	public XYSeries getSeriesAt(int index) {
		return series.get(index);
	}
}
