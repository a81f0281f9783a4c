/*
 * Requests the branches list at the path branches, without setting any authentication.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class GetBranchesRequest extends RemoteDataLoader.Request {

  public GetBranchesRequest() {
    super("branches");
    }

  }
