/*
 * Checked exception for replies of the wrong shape, wrapping either a message or a parse failure.
 */
package com.welsaza.nv.enventa.mobile.shop.net;

public class DataContractException extends Exception {

	public DataContractException(Throwable throwable) {
		super(throwable);
	}

	public DataContractException(String string) {
		super(string);
	}

	private static final long serialVersionUID = 1L;

}
