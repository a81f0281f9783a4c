/*
 * Checks a decoded Response and throws DataContractException when its contents break expectations.
 */
package com.welsaza.nv.enventa.mobile.shop.net;

public interface ResponseValidator {

  void validate(Response response)
      throws DataContractException;
  }
