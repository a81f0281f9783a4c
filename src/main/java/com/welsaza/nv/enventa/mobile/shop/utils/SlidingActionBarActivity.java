package com.welsaza.nv.enventa.mobile.shop.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase;

/**
 * An {@link AppCompatActivity} whose content lives inside a {@link SlidingMenu}, with the menu
 * (behind) view beneath it. The SlidingMenu becomes the window's content on the first call of
 * setContentView or setBehindContentView, in either order, so findViewById finds views of both.
 */
public abstract class SlidingActionBarActivity extends AppCompatActivity implements SlidingActivityBase {

    private SlidingMenu mSlidingMenu;

    /**
     * Created on first use, so subclasses may configure the menu in onCreate before any view is
     * set.
     */
    @Override
    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
        }
        return mSlidingMenu;
    }

    @Override
    public void setBehindContentView(int layoutResId) {
        getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResId, null));
        attachSlidingMenu();
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Puts the view into the SlidingMenu's content; a later call replaces the earlier content.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        getSlidingMenu().setContent(view);
        attachSlidingMenu();
    }

    /**
     * Sets the SlidingMenu as the window's content once; AppCompat keeps its action bar above it.
     */
    private void attachSlidingMenu() {
        if (getSlidingMenu().getParent() == null) {
            super.setContentView(getSlidingMenu(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
