/*
 * Empty class with no members; it declares nothing to call.
 */
package com.welsaza.nv.enventa.mobile.shop.utils;

public class DialogUtils {
}
