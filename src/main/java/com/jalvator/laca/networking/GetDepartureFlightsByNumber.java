/*
 * Looks up one scheduled departure by airport, airline, flight number and date, and publishes the
 * parsed flight as a one-element array on the event the arrival lookup also uses, or fires the
 * shared failure event.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.ScheduledFlight;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * GET /resources/flights/departure_from/:airport_iata_code/:airline_code/:flight_number/departure_at/:departure_date
 */
public class GetDepartureFlightsByNumber extends BaseGetRequest {

    private final String airportIata;
    private final String airline;
    private final String flightNumber;
    private final Date date;

    public GetDepartureFlightsByNumber(String airportIata, String airline, String flightNumber, Date date) {
        this.airportIata = airportIata;
        this.airline = airline;
        this.flightNumber = flightNumber;
        this.date = date;
    }

    @Override
    protected String url() {
        // Values are concatenated unescaped, so JFK, AA and 100 produce
        // /resources/flights/departure_from/JFK/AA/100/departure_at/ plus the formatted date.
        return "/resources/flights/departure_from/" + airportIata + "/" + airline + "/" + flightNumber
                + "/departure_at/" + formatDate();
    }

    @Override
    public void success(String response) {
        super.success(response);

        // The whole body is parsed as a single flight, not a list.
        ScheduledFlight flight = new ScheduledFlight(response);
        NetworkingEvents.scheduledFlightsSuccess.fire(new ScheduledFlight[]{flight});
    }

    @Override
    public void failure(int code, String response) {
        // The status code and body are ignored.
        NetworkingEvents.scheduledFlightFailure.fire(null);
    }

    private String formatDate() {
        // yyyy-MM-dd in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }
}
