package com.welsaza.nv.enventa.mobile.shop.net;

/**
 * Base class for error response implementations
 */
public abstract class ErrorResponse extends Exception {

	/**
	 * Kept fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 3869246492217574395L;

}
