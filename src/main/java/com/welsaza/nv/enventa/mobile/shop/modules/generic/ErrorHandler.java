/*
 * Contract for mapping a throwable to a message text for the user.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.generic;

public interface ErrorHandler  {
    String getErrorMessage(Throwable t);
}
