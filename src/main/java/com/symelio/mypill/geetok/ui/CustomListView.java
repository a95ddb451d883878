package com.symelio.mypill.geetok.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView whose touch interception can be switched off, so a focused text field in one of its
 * rows gets the touches instead of the list.
 */
public class CustomListView extends ListView {

    /**
     * True by default, like a plain ListView. PostActivity clears it while the new-post field has
     * focus and sets it again when another row is touched.
     */
    public boolean interceptTouchEvents = true;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptTouchEvents && super.onInterceptTouchEvent(ev);
    }
}
