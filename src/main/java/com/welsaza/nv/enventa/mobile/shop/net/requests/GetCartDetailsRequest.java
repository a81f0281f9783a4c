/*
 * Authenticated request for carts/{id}/details with the cart id URI-encoded. It builds the same
 * path and authentication as CartDetailsRequest.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class GetCartDetailsRequest extends RemoteDataLoader.Request {

  public GetCartDetailsRequest(String cartId) {
    super("carts/" + Uri.encode(cartId) + "/details");
    setAuthentication(LoginManager.getInstance().getAuthentication());
    }

  }
