package com.dalbedor.frontline.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The home screen's danger button. Its callers use only View behaviour: background and clicks.
 */
public class SwipeLayout extends FrameLayout {

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
