/*
 * Declares a static helper taking a loader, an image URI, load parameters, a target image view and
 * a loading indicator.
 */
package com.welsaza.nv.enventa.mobile.shop.components.async;

import android.view.View;
import android.widget.ImageView;

public class AsyncImageLoaderHelper {

    public static final void loadImage(final AsyncImageLoader loader, final String uri,
                                       final AsyncImageLoader.Params p, final ImageView root, final View loadingIndicator) {
    }

}
