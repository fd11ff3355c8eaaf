/*
 * Loads one reservation by id with an authorised GET and fires the parsed Reservation on
 * reservationDetailsSuccess.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.Reservation;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

public class GetReservationDetails extends BaseGetRequest {
    private final int id;

    public GetReservationDetails(int id) {
        this.id = id;
    }

    @Override
    protected String url() {
        // For example, id 42 gives /customers/self/reservations/42.
        return "/customers/self/reservations/" + id;
    }

    @Override
    public void success(String response) {
        NetworkingEvents.reservationDetailsSuccess.fire(new Reservation(response));
    }
}
