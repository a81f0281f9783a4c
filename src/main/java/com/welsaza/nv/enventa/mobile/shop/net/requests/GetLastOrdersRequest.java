/*
 * Requests one page of the user's last orders. The users base path is extended in getUri with the
 * authenticated user name, last_orders and the paging parameters.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class GetLastOrdersRequest extends RemoteDataLoader.Request {

  /**
   * Sent as page_size on every request, so callers move through the pages only by pageIndex.
   */
  public static final int PAGE_SIZE = 5;

  private int pageIndex;

  public GetLastOrdersRequest(int pageIndex) {
    super("users");
    setAuthentication(LoginManager.getInstance().getAuthentication());
    this.pageIndex = pageIndex;
    }

  @Override
  public Uri getUri() {
    Uri uri = super.getUri();

    // The authentication set in the constructor must be non-null here. For example, user "u1" with
    // page 2 gives users/u1/last_orders?page_index=2&page_size=5&documents=true, and the name is
    // encoded as one segment.
    final String username = getAuthentication().getUserName();
    Uri.Builder uriBuilder = uri.buildUpon()
        .appendPath(username)
        .appendPath("last_orders")
        .appendQueryParameter("page_index", String.valueOf(pageIndex))
        .appendQueryParameter("page_size", String.valueOf(PAGE_SIZE));

    uriBuilder.appendQueryParameter("documents","true");

    return uriBuilder.build();
    }

  }
