// Stand-in for 47 Degrees' com.fortysevendeg.swipelistview.SwipeListView: a ListView whose rows follow
// a sideways drag (the swipeFrontView child, or the whole row); let go past a third of the width, the
// row springs back and the listener gets onDismiss({position}) (the stand-in only dismisses, as the
// app's swipe actions ask). swipeMode limits the directions. A tap reaches the listener's
// onClickFrontView and then the usual OnItemClickListener.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.dalbedor.frontline._3dparty.R;

public class SwipeListView extends ListView {

	private static final int SWIPE_MODE_NONE = 0;
	private static final int SWIPE_MODE_BOTH = 1;
	private static final int SWIPE_MODE_RIGHT = 2;
	private static final int SWIPE_MODE_LEFT = 3;

	private final int swipeMode;
	private final int swipeFrontView;
	private final int touchSlop;
	private SwipeListViewListener swipeListViewListener;
	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	private int downSwipeMode;
	private View swipingView;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeListView);
		swipeMode = a.getInt(R.styleable.SwipeListView_swipeMode, SWIPE_MODE_BOTH);
		swipeFrontView = a.getResourceId(R.styleable.SwipeListView_swipeFrontView, 0);
		a.recycle();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
		this.swipeListViewListener = swipeListViewListener;
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (swipeListViewListener != null) {
			swipeListViewListener.onClickFrontView(position);
		}
		return super.performItemClick(view, position, id);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return trackSwipe(event) || super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return trackSwipe(event) || super.onTouchEvent(event);
	}

	/**
	 * True while the event belongs to a sideways swipe of a row.
	 */
	private boolean trackSwipe(MotionEvent event) {
		float deltaX = event.getX() - downX;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				downPosition = pointToPosition((int) downX, (int) downY);
				int rowSwipeMode = swipeListViewListener != null && downPosition != INVALID_POSITION ? swipeListViewListener.onChangeSwipeMode(downPosition) : -1;
				downSwipeMode = rowSwipeMode >= 0 ? rowSwipeMode : swipeMode;
				swipingView = null;
				return false;
			case MotionEvent.ACTION_MOVE:
				if (swipingView == null) {
					if (downPosition == INVALID_POSITION || Math.abs(deltaX) <= touchSlop
							|| Math.abs(deltaX) <= Math.abs(event.getY() - downY) || !swipeAllowed(deltaX)) {
						return false;
					}
					View row = getChildAt(downPosition - getFirstVisiblePosition());
					View front = swipeFrontView != 0 ? row.findViewById(swipeFrontView) : null;
					swipingView = front != null ? front : row;
					// The list stops treating this touch as a tap or a scroll.
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				swipingView.setTranslationX(swipeAllowed(deltaX) ? deltaX : 0);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (swipingView == null) {
					return false;
				}
				swipingView.setTranslationX(0);
				swipingView = null;
				if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(deltaX) > getWidth() / 3f && swipeAllowed(deltaX)
						&& swipeListViewListener != null) {
					swipeListViewListener.onDismiss(new int[]{downPosition});
				}
				return true;
			default:
				return swipingView != null;
		}
	}

	private boolean swipeAllowed(float deltaX) {
		return downSwipeMode != SWIPE_MODE_NONE && (deltaX > 0 ? downSwipeMode != SWIPE_MODE_LEFT : downSwipeMode != SWIPE_MODE_RIGHT);
	}
}
