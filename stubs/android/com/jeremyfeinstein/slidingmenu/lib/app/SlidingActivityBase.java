/*
 * Stand-in for the SlidingMenu library: not served by any registry; written from the app's calls.
 * What an activity with a sliding menu offers: its menu, and the layout shown behind its content.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public interface SlidingActivityBase {

    SlidingMenu getSlidingMenu();

    /** Inflates the layout and sets it as the menu behind the content. */
    void setBehindContentView(int layoutResId);
}
