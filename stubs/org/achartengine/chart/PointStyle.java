// Stand-in for AChartEngine's PointStyle: a small working replacement written from this app's calls.
package org.achartengine.chart;

/**
 * The shape drawn at each data point. The app only uses CIRCLE.
 */
public enum PointStyle {
	CIRCLE
}
