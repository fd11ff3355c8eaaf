/*
 * Fetches the first page of up to 50 in-progress reservations, with paging fixed in the URL, and
 * publishes the parsed "items" array.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.Reservation;
import com.jalvator.laca.model.base.BaseEntity;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

public class GetReservationsInProgress extends BaseGetRequest {

    @Override
    protected String url() {
        return "/customers/self/reservations/in_progress?page_index=1&page_size=50";
    }


    @Override
    public void success(String response) {
        // Yields an empty array when the body can't be parsed or lacks "items".
        Reservation[] reservations = BaseEntity.extractArray(response, Reservation.class, "items");
        NetworkingEvents.reservationsInProgressSuccess.fire(reservations);
    }
}
