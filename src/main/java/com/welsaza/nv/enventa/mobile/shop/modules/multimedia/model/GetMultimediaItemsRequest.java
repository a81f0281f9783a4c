/*
 * Request for the server's multimedia list, sent under the name resources.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.multimedia.model;

import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

public class GetMultimediaItemsRequest extends RemoteDataLoader.Request {

	public GetMultimediaItemsRequest() {
		super("resources");
	}
}
