// Stand-in for 47 Degrees' com.fortysevendeg.swipelistview.SwipeListViewListener: what a
// SwipeListView reports (the stand-in list calls onChangeSwipeMode, onClickFrontView and onDismiss).
package com.fortysevendeg.swipelistview;

public interface SwipeListViewListener {

	void onOpened(int position, boolean toRight);

	void onClosed(int position, boolean fromRight);

	void onListChanged();

	void onMove(int position, float x);

	void onStartOpen(int position, int action, boolean right);

	void onStartClose(int position, boolean right);

	void onClickFrontView(int position);

	void onClickBackView(int position);

	void onDismiss(int[] reverseSortedPositions);

	/**
	 * The swipe mode for the row at position, or -1 to keep the list's.
	 */
	int onChangeSwipeMode(int position);

	void onChoiceChanged(int position, boolean selected);

	void onChoiceStarted();

	void onChoiceEnded();

	void onFirstListItem();

	void onLastListItem();
}
