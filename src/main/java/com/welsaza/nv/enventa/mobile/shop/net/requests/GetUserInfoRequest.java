/*
 * Authenticated request for users/{userName}/user_info. The user name comes from the
 * authentication set at construction and is added in getUri as an encoded path segment, so that
 * authentication must be non-null.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class GetUserInfoRequest extends RemoteDataLoader.Request {

  public GetUserInfoRequest() {
    super("users");
    setAuthentication(LoginManager.getInstance().getAuthentication());
    }

  @Override
  public Uri getUri() {
    Uri uri = super.getUri();

    final String username = getAuthentication().getUserName();
    Uri.Builder uriBuilder = uri.buildUpon()
        .appendPath(username)
        .appendPath("user_info");

    return uriBuilder.build();
    }

  }
