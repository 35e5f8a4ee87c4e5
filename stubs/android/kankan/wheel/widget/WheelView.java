// Stand-in for android-wheel's kankan.wheel.widget.WheelView: a vertical number picker showing five
// rows of its adapter around the current item (marked with wheel_val over wheel_bg); dragging up or
// down moves the current item one row per row height, wrapping round when cyclic.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dalbedor.frontline._3dparty.R;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelView extends LinearLayout {

	private static final int VISIBLE_ITEMS = 5;

	private final Drawable centerDrawable;
	private NumericWheelAdapter viewAdapter;
	private int currentItem;
	private boolean cyclic;
	private float lastTouchY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.wheel_bg);
		centerDrawable = context.getResources().getDrawable(R.drawable.wheel_val);
		setWillNotDraw(false);
	}

	public void setViewAdapter(NumericWheelAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		removeAllViews();
		currentItem = Math.max(0, Math.min(currentItem, viewAdapter.getItemsCount() - 1));
		rebuildItems();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		rebuildItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index outside the items wraps round on a cyclic wheel and is ignored otherwise.
	 */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		int count = viewAdapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			index = (index % count + count) % count;
		}
		currentItem = index;
		rebuildItems();
	}

	/**
	 * Asks the adapter for every visible row again; rows before the first or after the last item of
	 * a non-cyclic wheel stay blank.
	 */
	private void rebuildItems() {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		int count = viewAdapter.getItemsCount();
		for (int row = 0; row < VISIBLE_ITEMS; row++) {
			int index = currentItem + row - VISIBLE_ITEMS / 2;
			if (cyclic) {
				index = (index % count + count) % count;
			}
			boolean blank = index < 0 || index >= count;
			View cached = row < getChildCount() ? getChildAt(row) : null;
			View item = viewAdapter.getItem(blank ? currentItem : index, cached, this);
			item.setVisibility(blank ? INVISIBLE : VISIBLE);
			if (item != cached) {
				if (cached != null) {
					removeViewAt(row);
				}
				addView(item, row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (getChildCount() == VISIBLE_ITEMS) {
			View center = getChildAt(VISIBLE_ITEMS / 2);
			centerDrawable.setBounds(0, center.getTop(), getWidth(), center.getBottom());
			centerDrawable.draw(canvas);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastTouchY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && getChildCount() > 0) {
			float rowHeight = (float) getHeight() / VISIBLE_ITEMS;
			// Dragging up brings later items to the centre.
			int steps = (int) ((lastTouchY - event.getY()) / rowHeight);
			if (steps != 0) {
				lastTouchY -= steps * rowHeight;
				int count = viewAdapter.getItemsCount();
				setCurrentItem(cyclic ? currentItem + steps : Math.max(0, Math.min(count - 1, currentItem + steps)));
			}
		}
		return true;
	}
}
