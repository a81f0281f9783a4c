/*
 * Server error signalling that a mandatory app update blocks further requests.
 */
package com.welsaza.nv.enventa.mobile.shop.net;

public class ClientOutdatedException extends ServerErrorResponse {

	public ClientOutdatedException(Response.ServerError error) {
		super(error);
	}

}
