// Stand-in for the kankan wheel widget's OnWheelScrollListener: a small working replacement written from this app's calls.
package kankan.wheel.widget;

/**
 * Told when the wheel starts moving under a drag or fling, and when it has settled on an item.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
