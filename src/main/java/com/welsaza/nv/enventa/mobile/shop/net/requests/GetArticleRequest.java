/*
 * Authenticated request for one article at articles/{id}. The id is URI-encoded as a single path
 * segment, and the authentication is taken from LoginManager at construction.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class GetArticleRequest extends RemoteDataLoader.Request {

  public GetArticleRequest(String artId) {
    super("articles/" + Uri.encode(artId));
    setAuthentication(LoginManager.getInstance().getAuthentication());
    }

  }
