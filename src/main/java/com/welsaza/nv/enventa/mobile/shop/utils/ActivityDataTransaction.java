package com.welsaza.nv.enventa.mobile.shop.utils;

/**
 * This class has no members and no behaviour.
 */
@Deprecated
public final class ActivityDataTransaction {
}
