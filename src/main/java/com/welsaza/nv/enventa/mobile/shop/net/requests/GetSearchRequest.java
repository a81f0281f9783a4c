/*
 * Search requests are built only through three factories, and each rejects a null argument. One
 * encodes a plain term into the query with xml=1, one appends a query suffix supplied by the
 * caller, and one uses the next-page query taken from an earlier SearchResult.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.welsaza.nv.enventa.mobile.shop.modules.search.model.SearchResult;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class GetSearchRequest extends RemoteDataLoader.Request {

  public static GetSearchRequest bySearchTerm(String searchTerm) {
    if(searchTerm == null) {
      throw new IllegalArgumentException("searchTerm == null");
      }
    return new GetSearchRequest("search?query=" + Uri.encode(searchTerm) + "&xml=1");
    }

  public static GetSearchRequest bySearchQuery(String searchQuery) {
    if(searchQuery == null) {
      throw new IllegalArgumentException("searchQuery == null!");
      }
    // The query is appended as given, so it must already start with its separator and be encoded;
    // for example, "?query=x" gives search?query=x.
    return new GetSearchRequest("search" + searchQuery);
    }

  public static GetSearchRequest nextPage(SearchResult searchResult) {
    if(searchResult == null) {
      throw new IllegalArgumentException("searchResult == null");
      }
    return new GetSearchRequest("search" + searchResult.getNextPageQuery());
    }

  private GetSearchRequest(String path) {
    super(path);
    }

  }
