package com.dalbedor.frontline.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Wraps the map so the buttons of a marker's info window can be pressed. The map shows info
 * windows as pictures, so touches on the shown window are routed here to its view's buttons.
 */
public class MapWrapperLayout extends RelativeLayout {

	private GoogleMap map;
	/**
	 * Distance in pixels from the marker's point to the bottom of its info window.
	 */
	private int bottomOffsetPixels;
	private Marker marker;
	private View infoWindow;
	/**
	 * The info-window button a touch went down on, held until the touch ends.
	 */
	private View pressedView;

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Null until init is called.
	 */
	public GoogleMap getMap() {
		return map;
	}

	public void init(GoogleMap map, int bottomOffsetPixels) {
		this.map = map;
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
		this.marker = marker;
		this.infoWindow = infoWindow;
		// The window is never attached, so it is measured and laid out here to place its buttons.
		infoWindow.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		infoWindow.layout(0, 0, infoWindow.getMeasuredWidth(), infoWindow.getMeasuredHeight());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View hit = infoWindowButtonAt(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			pressedView = hit;
		}
		if (pressedView == null) {
			return super.dispatchTouchEvent(ev);
		}
		// A touch that went down on a button belongs to it, and clicks it when it ends there.
		View pressed = pressedView;
		if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			pressedView = null;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && hit == pressed) {
			pressed.performClick();
		}
		return true;
	}

	private View infoWindowButtonAt(MotionEvent ev) {
		if (map == null || marker == null || infoWindow == null || !marker.isInfoWindowShown()) {
			return null;
		}
		// The window is centred above the marker, its bottom bottomOffsetPixels above the point.
		Point point = map.getProjection().toScreenLocation(marker.getPosition());
		int left = point.x - infoWindow.getWidth() / 2;
		int top = point.y - bottomOffsetPixels - infoWindow.getHeight();
		return clickableViewAt(infoWindow, (int) ev.getX() - left, (int) ev.getY() - top);
	}

	private View clickableViewAt(View view, int x, int y) {
		if (x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) {
			return null;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				View hit = clickableViewAt(child, x - child.getLeft(), y - child.getTop());
				if (hit != null) {
					return hit;
				}
			}
		}
		return view.isClickable() ? view : null;
	}
}
