/*
 * Authenticated request for users/{userName}. getUri appends the name from the stored
 * authentication as one encoded segment, so it needs that authentication to be non-null.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class GetUserRequest extends RemoteDataLoader.Request {

  public GetUserRequest() {
    super("users");
    setAuthentication(LoginManager.getInstance().getAuthentication());
    }

  @Override
  public Uri getUri() {
    Uri uri = super.getUri();

    final String username = getAuthentication().getUserName();
    Uri.Builder uriBuilder = uri.buildUpon()
        .appendPath(username);

    return uriBuilder.build();
    }

  }
