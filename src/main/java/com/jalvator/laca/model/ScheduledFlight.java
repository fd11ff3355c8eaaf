/*
 * Flight schedule entry whose fields init fills from JSON: codes, names, terminals and the flight
 * number as strings, and the two scheduled times as dates parsed by DateUtil.
 */
package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;
import com.jalvator.laca.util.DateUtil;

import java.util.Date;

import org.json.JSONObject;

public class ScheduledFlight extends BaseEntity {
    public String airlineCode;
    public String airlineName;
    public String arrivalAirportCode;
    public String arrivalTerminal;
    public Date arrivalTime;
    public String departureAirportCode;
    public String departureTerminal;
    public Date departureTime;
    public String flightNumber;

    public ScheduledFlight(String json) {
        super(json);
    }

    public ScheduledFlight(JSONObject json) {
        super(json);
    }

    @Override
    protected void init() {
        // process JSON data and cache its values in our fields
        airlineCode = data.optString("airline_code");
        // optString gives "" for a missing key, so absent text fields become empty strings instead
        // of null.
        airlineName = data.optString("airline_name");
        arrivalTerminal = data.optString("arrival_terminal");
        departureTerminal = data.optString("departure_terminal");
        flightNumber = data.optString("flight_number");

        departureAirportCode = data.optString("departure_airport_code");
        arrivalAirportCode = data.optString("arrival_airport_code");

        // The times come from the scheduled_departure_at and scheduled_arrival_at keys, so their
        // JSON names differ from the field names.
        departureTime = DateUtil.parseDate(data.optString("scheduled_departure_at"));
        arrivalTime = DateUtil.parseDate(data.optString("scheduled_arrival_at"));
    }
}
