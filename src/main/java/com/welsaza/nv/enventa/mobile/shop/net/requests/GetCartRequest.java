/*
 * Authenticated request for one cart at carts/{id}. The id is encoded into a single segment, and
 * the authentication is read from LoginManager at construction.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class GetCartRequest extends RemoteDataLoader.Request {

  public GetCartRequest(String cartId) {
    super("carts/" + Uri.encode(cartId));
    setAuthentication(LoginManager.getInstance().getAuthentication());
    }

  }
