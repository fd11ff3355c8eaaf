/*
 * Fetches the first page of up to 50 of the current customer's stored addresses, parses the
 * "items" array and publishes it.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.StoredAddress;
import com.jalvator.laca.model.base.BaseEntity;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

import java.util.HashMap;

/**
 * GET /customers/self/addresses
 */
public class GetStoredAddresses extends BaseGetRequest {

    @Override
    protected String url() {
        return "/customers/self/addresses";
    }

    @Override
    protected HashMap<String, Object> params() {
        HashMap<String, Object> map = new HashMap<>();
        // Paging values go out as strings.
        map.put("page_index", String.valueOf(1));
        map.put("page_size", String.valueOf(50));
        return map;
    }

    @Override
    public void success(String response) {
        // An unparseable body or missing "items" gives an empty array, and an item whose
        // construction throws empties the whole result.
        StoredAddress[] addresses = BaseEntity.extractArray(response, StoredAddress.class, "items");
        NetworkingEvents.storedAddressesSuccess.fire(addresses);
    }

}
