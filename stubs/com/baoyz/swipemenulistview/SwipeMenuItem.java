// Stand-in for the SwipeMenuListView library's SwipeMenuItem: a small working replacement written from this app's calls.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One menu entry: its width in pixels and the icon shown in it.
 */
public class SwipeMenuItem {
	private int width;
	private Drawable icon;

	/** The context is not needed here; the list view builds the item's view with its own. */
	public SwipeMenuItem(Context context) {
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}
}
