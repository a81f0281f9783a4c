/*
 * POSTs to carts without overriding the body, authenticated with LoginManager's authentication
 * taken at construction.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class PostCartRequest extends RemoteDataLoader.Request {

  public PostCartRequest() {
    super("carts");
    setAuthentication(LoginManager.getInstance().getAuthentication());
    }

  @Override
  public String getMethod() {
    return "POST";
    }

  }
