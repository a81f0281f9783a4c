/*
 * Builds an authenticated request for carts/{id}/details. The cart id is URI-encoded, so slashes
 * or spaces stay inside one path segment.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class CartDetailsRequest extends RemoteDataLoader.Request {

  public CartDetailsRequest(String cartId) {
    super("carts/" + Uri.encode(cartId) + "/details");
    setAuthentication(LoginManager.getInstance().getAuthentication());
    }

  }
