/*
 * Builds a POST that saves an address of a given type for the current customer, sending the
 * address fields as a nested map, and fires a success event with no payload when the call
 * succeeds.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.Address;
import com.jalvator.laca.model.PoiAddress;
import com.jalvator.laca.networking.base.BasePostRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

import java.util.HashMap;

public class AddStoredAddress extends BasePostRequest {

    private final String type;
    private final Address address;

    public AddStoredAddress(String type, Address address) {
        this.type = type;
        this.address = address;
    }

    @Override
    protected String url() {
        return "/customers/self/addresses";
    }

    @Override
    protected HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, Object> addrMap = new HashMap<>();
        // Null text fields go out as empty strings; latitude and longitude are sent as they are.
        addrMap.put("address_line1", emptyIfNull(address.street));
        addrMap.put("city", emptyIfNull(address.city));
        addrMap.put("postal_code", emptyIfNull(address.postalCode));
        addrMap.put("state_code", emptyIfNull(address.state));
        addrMap.put("country_code", emptyIfNull(address.country));
        addrMap.put("latitude", address.latitude);
        addrMap.put("longitude", address.longitude);
        // Only point-of-interest addresses carry a name.
        if (address instanceof PoiAddress) {
            addrMap.put("name", ((PoiAddress)address).name);
        }
        params.put("type", type);
        params.put("address", addrMap);

        return params;
    }

    @Override
    public void success(String response) {
        // The response body is ignored; listeners only learn that the save finished.
        NetworkingEvents.addStoredAddressSuccess.fire(null);
    }

    private static String emptyIfNull(String string) {
        return string == null ? "" : string;
    }
}
