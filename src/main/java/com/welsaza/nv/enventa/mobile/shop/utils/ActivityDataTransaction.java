/*
 * Empty deprecated type with no members, holding no state or behavior.
 */
package com.welsaza.nv.enventa.mobile.shop.utils;

@Deprecated
public final class ActivityDataTransaction {
}
