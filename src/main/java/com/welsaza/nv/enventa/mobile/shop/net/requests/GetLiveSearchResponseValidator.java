package com.welsaza.nv.enventa.mobile.shop.net.requests;

import com.welsaza.nv.enventa.mobile.shop.modules.search.model.LiveSearchEntry;
import com.welsaza.nv.enventa.mobile.shop.net.DataContractException;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.net.ResponseValidator;

/**
 * A LiveSearchResponse is deemed valid if {@link Response#liveSearch} is not null and all of its
 * entries are not null. The number of entries must be 0 and above.
 */
class GetLiveSearchResponseValidator implements ResponseValidator {

  @Override
  public void validate(Response response) throws DataContractException {
    if(response == null) {
      throw new DataContractException("response == null!");
      }

    if(response.liveSearch == null) {
      throw new DataContractException("response.liveSearch == null!");
      }

    // An empty list passes; only null entries are rejected.
    for(LiveSearchEntry entry : response.liveSearch) {
      validateLiveSearchEntry(entry);
      }
    }

  private void validateLiveSearchEntry(LiveSearchEntry entry)
      throws DataContractException {

    if(entry == null) {
      throw new DataContractException("an entry within the livesearch result is null!");
      }
    }
  }
