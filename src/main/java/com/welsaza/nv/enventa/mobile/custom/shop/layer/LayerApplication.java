/*
 * Application subclass whose startup only delegates to the shared base application's onCreate.
 */
package com.welsaza.nv.enventa.mobile.custom.shop.layer;

import com.welsaza.nv.enventa.mobile.shop.BaseApplication;

public class LayerApplication extends BaseApplication {
    @Override
    public void onCreate(){
        super.onCreate();
    }
}
