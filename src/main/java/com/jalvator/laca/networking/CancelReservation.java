/*
 * Holds the reservation to cancel but uses only its id. No params are given, so BaseRequest writes
 * no body, and the parsed reply reaches listeners through cancelReservationSuccess.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.Reservation;
import com.jalvator.laca.networking.base.BasePutRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

/**
 * PUT /customers/self/reservations/:id/cancel; the answer is the cancelled reservation.
 */
public class CancelReservation extends BasePutRequest {
    private final Reservation reservation;

    public CancelReservation(Reservation reservation) {
        this.reservation = reservation;
    }

    @Override
    protected String url() {
        // The id goes straight into the path; for example, id 42 gives
        // /customers/self/reservations/42/cancel.
        return "/customers/self/reservations/" + reservation.id + "/cancel";
    }

    @Override
    public void success(String response) {
        NetworkingEvents.cancelReservationSuccess.fire(new Reservation(response));
    }
}
