/*
 * Reuses the trip fields that RateLookup builds, then adds the booking choices: vehicle type,
 * payment type, an optional card and the note. The reply is parsed into the booked Reservation and
 * fired on bookReservationSuccess.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.Address;
import com.jalvator.laca.model.Airport;
import com.jalvator.laca.model.Reservation;
import com.jalvator.laca.model.ScheduledFlight;
import com.jalvator.laca.networking.events.NetworkingEvents;

import java.util.Date;
import java.util.HashMap;

/**
 * POSTs a new reservation: the trip as a rate lookup sends it, with the chosen vehicle type,
 * payment and note.
 */
public class BookReservation extends RateLookup {
    private final int vehicleTypeId;
    private final int paymentTypeId;
    private final int creditCardId;
    private final String note;

    public BookReservation(Address pickupAddress, Airport pickupAirport, ScheduledFlight pickupFlight,
                           Address dropoffAddress, Airport dropoffAirport, ScheduledFlight dropoffFlight,
                           Address[] stopAddresses, Date from, Date to,
                           int vehicleTypeId, int paymentTypeId, int creditCardId, String note) {
        // The parent keeps the whole trip; this class stores only the four booking choices.
        super(pickupAddress, pickupAirport, pickupFlight, dropoffAddress, dropoffAirport, dropoffFlight,
                stopAddresses, from, to);
        this.vehicleTypeId = vehicleTypeId;
        this.paymentTypeId = paymentTypeId;
        this.creditCardId = creditCardId;
        this.note = note;
    }

    @Override
    protected String url() {
        // Replaces the parent's path, so the same trip params are sent to the reservations
        // endpoint instead.
        return "/customers/self/reservations";
    }

    @Override
    protected HashMap<String, Object> params() {
        // Starts from the parent's trip params, so any change to what a rate lookup sends also
        // changes what a booking sends.
        HashMap<String, Object> params = super.params();
        params.put("vehicle_type_id", vehicleTypeId);
        params.put("payment_type_id", paymentTypeId);
        // -1 is the marker for no card.
        if (creditCardId != -1) {
            // With card id 7 the params gain credit_card_id 7; with -1 the key is left out
            // entirely instead of being sent as -1.
            params.put("credit_card_id", creditCardId);
        }
        params.put("note", note);
        return params;
    }

    @Override
    public void success(String response) {
        // The reply is parsed as the new Reservation, so listeners get its id and confirmation
        // number straight from the booking call.
        NetworkingEvents.bookReservationSuccess.fire(new Reservation(response));
    }
}
