/*
 * Unauthenticated live search: the term is URI-encoded into the query, followed by xml=1.
 * Responses pass through GetLiveSearchResponseValidator, which rejects a null result list or any
 * null entry.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.ResponseValidator;

public class GetLiveSearchRequest extends RemoteDataLoader.Request {

  public GetLiveSearchRequest(final String searchTerm) {
    super("liveSearch?query=" + Uri.encode(searchTerm) + "&xml=1");
    }

  @Override
  public ResponseValidator getResponseValidator() {
    return new GetLiveSearchResponseValidator();
    }
  }
