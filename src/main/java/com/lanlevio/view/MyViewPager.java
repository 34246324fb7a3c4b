/*
 * ViewPager whose swipe paging is switched off by default; setNoScroll(false) restores normal
 * touch handling.
 */
package com.lanlevio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {

    private boolean noScroll = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        // Returning false from both touch methods means the pager neither intercepts nor consumes
        // gestures, so they stay with its children or go back to the parent.
        if(noScroll) {
            return false;//禁止viewpager切换
        }else {
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(noScroll){
            return false;
        }else {
            return super.onTouchEvent(event);
        }

    }
    public void setNoScroll(boolean noscroll) {
        noScroll = noscroll;
    }
}
