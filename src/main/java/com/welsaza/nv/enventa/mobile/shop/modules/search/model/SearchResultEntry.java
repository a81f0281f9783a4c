/*
 * One search hit, with all fields and behaviour from Accessories.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.search.model;

import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Accessories;

public class SearchResultEntry extends Accessories {
}
