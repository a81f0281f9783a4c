/*
 * Authenticated article lookup by EAN, sent as the ean query parameter. The code is URI-encoded,
 * so characters such as & cannot start a new parameter.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class GetArticleByEANRequest extends RemoteDataLoader.Request {

  public GetArticleByEANRequest(final String ean) {
    super("articles?ean=" + Uri.encode(ean));
    setAuthentication(LoginManager.getInstance().getAuthentication());
    }
  }
