package com.gardarix.views;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

/**
 * Slides the old tab's content out and the new one in, towards the side of the newly chosen tab.
 */
public class AnimatedTabHostListener implements TabHost.OnTabChangeListener {
    private static final int ANIMATION_TIME = 240;

    private final TabHost tabHost;
    private View previousView;
    private int previousTab;

    public AnimatedTabHostListener(TabHost tabHost) {
        this.tabHost = tabHost;
        previousView = tabHost.getCurrentView();
        previousTab = tabHost.getCurrentTab();
    }

    @Override
    public void onTabChanged(String tabId) {
        View currentView = tabHost.getCurrentView();
        // The new content comes from the right when its tab lies right of the old one.
        float side = tabHost.getCurrentTab() > previousTab ? 1 : -1;
        if (previousView != null) {
            previousView.startAnimation(slide(0, -side));
        }
        if (currentView != null) {
            currentView.startAnimation(slide(side, 0));
        }
        previousView = currentView;
        previousTab = tabHost.getCurrentTab();
    }

    private Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(ANIMATION_TIME);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }
}
