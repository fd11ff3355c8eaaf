/*
 * Sends a DELETE for one stored address, identified by its id in the path, and fires a success
 * event with no payload.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.StoredAddress;
import com.jalvator.laca.networking.base.BaseDeleteRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

/*
    DELETE /customers/self/addresses/:id
 */
public class DeleteStoredAddress extends BaseDeleteRequest {

    private final StoredAddress address;

    public DeleteStoredAddress(StoredAddress address) {
        this.address = address;
    }

    @Override
    protected String url() {
        // The id is appended as is, so id 42 gives /customers/self/addresses/42.
        return "/customers/self/addresses/" + address.id;
    }

    @Override
    public void success(String response) {
        NetworkingEvents.deleteStoredAddressSuccess.fire(null);
    }
}
