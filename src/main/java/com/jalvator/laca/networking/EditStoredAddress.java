/*
 * Sends a PUT that replaces the stored address named by the first argument with the fields of the
 * second, keeping the stored address's type, and fires a payload-less success event.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.Address;
import com.jalvator.laca.model.StoredAddress;
import com.jalvator.laca.networking.base.BasePutRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

import java.util.HashMap;

public class EditStoredAddress extends BasePutRequest {

    private final StoredAddress address;
    private final Address newAddress;

    public EditStoredAddress(StoredAddress address, Address newAddress) {
        this.address = address;
        this.newAddress = newAddress;
    }

    @Override
    protected String url() {
        return "/customers/self/addresses/" + address.id;
    }

    @Override
    protected HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, Object> addrMap = new HashMap<>();
        addrMap.put("address_line1", emptyIfNull(newAddress.street));
        // The second address line is always sent empty.
        addrMap.put("address_line2", "");
        addrMap.put("city", emptyIfNull(newAddress.city));
        addrMap.put("postal_code", emptyIfNull(newAddress.postalCode));
        addrMap.put("state_code", emptyIfNull(newAddress.state));
        addrMap.put("country_code", emptyIfNull(newAddress.country));
        // The same country value fills both country_code and country.
        addrMap.put("country", emptyIfNull(newAddress.country));
        addrMap.put("latitude", newAddress.latitude);
        addrMap.put("longitude", newAddress.longitude);
        // The type comes from the existing stored address, not from newAddress, so an edit cannot
        // change it.
        params.put("type", address.type);
        params.put("address", addrMap);

        return params;
    }

    @Override
    public void success(String response) {
        NetworkingEvents.editStoredAddressSuccess.fire(null);
    }

    /**
     * Null becomes "" so every text key is present in the body.
     */
    private static String emptyIfNull(String string) {
        return string == null ? "" : string;
    }
}
