/*
 * Requests one bookmark by name at bookmarks/{name}, with the name URI-encoded; no authentication
 * is set.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class GetBookmarkRequest extends RemoteDataLoader.Request {

  public GetBookmarkRequest(final String name) {
    super("bookmarks/" + Uri.encode(name));
    }

  }
