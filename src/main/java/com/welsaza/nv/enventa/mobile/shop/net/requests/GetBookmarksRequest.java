/*
 * Requests the bookmarks list at the path bookmarks, without setting any authentication.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class GetBookmarksRequest extends RemoteDataLoader.Request {

  public GetBookmarksRequest() {
    super("bookmarks");
    }

  }
