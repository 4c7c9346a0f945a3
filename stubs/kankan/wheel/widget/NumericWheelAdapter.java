// Stand-in for the kankan wheel widget's NumericWheelAdapter: a small working replacement written from this app's calls.
package kankan.wheel.widget;

/**
 * The numbers min..max as wheel items, item i being String.format(format, min + i).
 */
public class NumericWheelAdapter {
	private final int min;
	private final int max;
	private final String format;

	public NumericWheelAdapter(int min, int max, String format) {
		this.min = min;
		this.max = max;
		this.format = format;
	}

	public int getItemsCount() {
		return max - min + 1;
	}

	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount())
			return null;
		return String.format(format, min + index);
	}
}
