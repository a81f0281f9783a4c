/*
 * Sends DELETE to carts/{cartId}/positions/{posId}. Both ids are URI-encoded as single path
 * segments, and the authentication is taken from LoginManager when the request is constructed.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class DeleteCartEntryRequest extends RemoteDataLoader.Request {

  public DeleteCartEntryRequest(String cartId, String posId) {
    super("carts/" + Uri.encode(cartId) + "/positions/" + Uri.encode(posId));
    setAuthentication(LoginManager.getInstance().getAuthentication());
    }

  @Override
  public String getMethod() {
    return "DELETE";
    }

  }
