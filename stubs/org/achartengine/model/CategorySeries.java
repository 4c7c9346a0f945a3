// Stand-in for AChartEngine's CategorySeries: a small working replacement written from this app's calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of values. toXYSeries puts the value at index k at x = k + 1.
 */
public class CategorySeries {
	private final String title;
	private final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
		this.title = title;
	}

	public void add(double value) {
		values.add(value);
	}

	public XYSeries toXYSeries() {
		XYSeries series = new XYSeries(title);
		for (int k = 0; k < values.size(); k++) {
			series.add(k + 1, values.get(k));
		}
		return series;
	}
}
