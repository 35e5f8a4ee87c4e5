package com.dalbedor.frontline._3dparty;

public final class R {

    public static final class attr {
        public static final int swipeCloseAllItemsWhenMoveList = 2130772010;
        public static final int swipeOpenOnLongPress = 2130772006;
        public static final int swipeAnimationTime = 2130772007;
        public static final int swipeOffsetLeft = 2130772008;
        public static final int swipeOffsetRight = 2130772009;
        public static final int swipeFrontView = 2130772011;
        public static final int swipeBackView = 2130772012;
        public static final int swipeMode = 2130772013;
        public static final int swipeActionLeft = 2130772014;
        public static final int swipeActionRight = 2130772015;
        public static final int swipeDrawableChecked = 2130772016;
        public static final int swipeDrawableUnchecked = 2130772017;
        public static final int text = 2130771985;
        public static final int textColor = 2130771986;
        public static final int textSize = 2130771987;
        public static final int barColor = 2130771988;
        public static final int rimColor = 2130771989;
        public static final int rimWidth = 2130771990;
        public static final int spinSpeed = 2130771991;
        public static final int delayMillis = 2130771992;
        public static final int circleColor = 2130771993;
        public static final int radius = 2130771994;
        public static final int barWidth = 2130771995;
        public static final int barLength = 2130771996;
        public static final int contourColor = 2130771997;
        public static final int contourSize = 2130771998;
    }

    public static final class color {
        public static final int light_gray = 2131296298;
        public static final int redAlert = 2131296308;
        public static final int dark_gray = 2131296282;
        public static final int dark_gray_transparent = 2131296283;
    }

    public static final class drawable {
        public static final int wheel_bg = 2130837617;
        public static final int wheel_val = 2130837618;
    }

    public static final class id {
        public static final int none = 2131427336;
        public static final int left = 2131427341;
        public static final int right = 2131427342;
        public static final int both = 2131427346;
        public static final int choice = 2131427347;
        public static final int dismiss = 2131427348;
        public static final int reveal = 2131427349;
    }

    public static final class string {
        public static final int timerDescription = 2131099910;
    }

    public static final class styleable {
        public static final int[] SwipeListView = {R.attr.swipeOpenOnLongPress, R.attr.swipeAnimationTime, R.attr.swipeOffsetLeft, R.attr.swipeOffsetRight, R.attr.swipeCloseAllItemsWhenMoveList, R.attr.swipeFrontView, R.attr.swipeBackView, R.attr.swipeMode, R.attr.swipeActionLeft, R.attr.swipeActionRight, R.attr.swipeDrawableChecked, R.attr.swipeDrawableUnchecked};
        public static final int SwipeListView_swipeOpenOnLongPress = 0;
        public static final int SwipeListView_swipeAnimationTime = 1;
        public static final int SwipeListView_swipeOffsetLeft = 2;
        public static final int SwipeListView_swipeOffsetRight = 3;
        public static final int SwipeListView_swipeCloseAllItemsWhenMoveList = 4;
        public static final int SwipeListView_swipeFrontView = 5;
        public static final int SwipeListView_swipeBackView = 6;
        public static final int SwipeListView_swipeMode = 7;
        public static final int SwipeListView_swipeActionLeft = 8;
        public static final int SwipeListView_swipeActionRight = 9;
        public static final int SwipeListView_swipeDrawableChecked = 10;
        public static final int SwipeListView_swipeDrawableUnchecked = 11;
        public static final int[] ProgressWheel = {R.attr.text, R.attr.textColor, R.attr.textSize, R.attr.barColor, R.attr.rimColor, R.attr.rimWidth, R.attr.spinSpeed, R.attr.delayMillis, R.attr.circleColor, R.attr.radius, R.attr.barWidth, R.attr.barLength, R.attr.contourColor, R.attr.contourSize};
        public static final int ProgressWheel_text = 0;
        public static final int ProgressWheel_textColor = 1;
        public static final int ProgressWheel_textSize = 2;
        public static final int ProgressWheel_barColor = 3;
        public static final int ProgressWheel_rimColor = 4;
        public static final int ProgressWheel_rimWidth = 5;
        public static final int ProgressWheel_spinSpeed = 6;
        public static final int ProgressWheel_delayMillis = 7;
        public static final int ProgressWheel_circleColor = 8;
        public static final int ProgressWheel_radius = 9;
        public static final int ProgressWheel_barWidth = 10;
        public static final int ProgressWheel_barLength = 11;
        public static final int ProgressWheel_contourColor = 12;
        public static final int ProgressWheel_contourSize = 13;
    }
}
