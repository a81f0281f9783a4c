/*
 * POSTs a cart, serialized to JSON with the shared Gson instance, to carts/{id}/submit, using the
 * authentication taken from LoginManager at construction.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Cart;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.DataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class PostCartDetailsRequest extends RemoteDataLoader.Request {

  private Cart mCart;

  public PostCartDetailsRequest(String cartId) {
    super("carts/" + Uri.encode(cartId) + "/submit");
    setAuthentication(LoginManager.getInstance().getAuthentication());
    }

  public void setCartDetails(Cart cartDetails) {
    mCart = cartDetails;
    }

  @Override
  public String getMethod() {
    return "POST";
    }

  @Override
  public String getBody() {
    // The body is null until setCartDetails is called. The cart is serialized only when getBody
    // runs, so changes made to it before then are included.
    return mCart != null ? DataLoader.GSON.toJson(mCart) : null;
    }

  }
