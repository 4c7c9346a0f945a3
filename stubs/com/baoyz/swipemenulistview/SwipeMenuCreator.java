// Stand-in for the SwipeMenuListView library's SwipeMenuCreator: a small working replacement written from this app's calls.
package com.baoyz.swipemenulistview;

/**
 * Fills the menu of one row; called once for each row view the list creates.
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
