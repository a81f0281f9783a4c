/*
 * PUTs a cart's details as Gson JSON to carts/{id}/details, authenticated through LoginManager at
 * construction.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Cart;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.DataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class PutCartDetailsRequest extends RemoteDataLoader.Request {

  private Cart mCartDetails;

  public PutCartDetailsRequest(String cartId) {
    super("carts/" + Uri.encode(cartId) + "/details");
    setAuthentication(LoginManager.getInstance().getAuthentication());
    }

  public void setCartDetails(Cart cartDetails) {
    mCartDetails = cartDetails;
    }

  @Override
  public String getMethod() {
    return "PUT";
    }

  @Override
  public String getBody() {
    // The body is null until setCartDetails is called. The cart is serialized only when getBody
    // runs, so later changes to it are included.
    return mCartDetails != null ? DataLoader.GSON.toJson(mCartDetails) : null;
    }

  }
