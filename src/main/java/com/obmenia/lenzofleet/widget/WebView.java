/*
 * Extends the platform WebView with the same constructors and, on releases before Ice Cream
 * Sandwich, answers horizontal scroll checks from the scroll offset, range and extent.
 */
package com.obmenia.lenzofleet.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class WebView extends android.webkit.WebView {

    public WebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    public WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebView(Context context) {
        super(context);
    }

    /**
     * Span is range minus extent: with range 1000 and extent 400, right is allowed while offset is
     * below 599 and left while above 0; a zero span allows neither.
     */
    private boolean canScrollCodeHorizontally(int direction) {
        final int offset = computeHorizontalScrollOffset();
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return super.canScrollHorizontally(direction);
        } else {
            return canScrollCodeHorizontally(direction);
        }
    }
}
