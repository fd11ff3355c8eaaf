/*
 * Requests a price quote for a ride by posting the pickup, the dropoff and any intermediate stops,
 * each described as an airport, a point of interest or a plain address, together with the pickup
 * time and an optional duration. params assembles the body from resolveType, resolveAddress and
 * resolveFlight, which choose the shape of each location by which of its airport or address is
 * non-null. The parsed rate is published on success, and the raw failure body is forwarded on the
 * general network-failure event.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.Address;
import com.jalvator.laca.model.Airport;
import com.jalvator.laca.model.PoiAddress;
import com.jalvator.laca.model.Rate;
import com.jalvator.laca.model.ScheduledFlight;
import com.jalvator.laca.model.locator.Data;
import com.jalvator.laca.networking.base.BasePostRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.util.ConfigUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class RateLookup extends BasePostRequest {

    private final Address pickupAddress;

    private final Address dropoffAddress;

    /**
     * When an airport is given for a leg, it takes precedence over that leg's address in type,
     * address and flight resolution.
     */
    private final Airport pickupAirport;
    private final ScheduledFlight pickupFlight;

    private final Airport dropoffAirport;

    private final ScheduledFlight dropoffFlight;
    private final Address[] stopAddresses;
    private final Date from;
    private final Date to;

    public RateLookup(Address pickupAddress, Airport pickupAirport, ScheduledFlight pickupFlight,
                      Address dropoffAddress, Airport dropoffAirport, ScheduledFlight dropoffFlight,
                      Address[] stopAddresses, Date from, Date to) {
        this.pickupAddress = pickupAddress;
        this.dropoffAddress = dropoffAddress;
        this.pickupAirport = pickupAirport;
        this.pickupFlight = pickupFlight;
        this.dropoffAirport = dropoffAirport;
        this.dropoffFlight = dropoffFlight;
        this.stopAddresses = stopAddresses;
        this.from = from;
        this.to = to;
    }

    @Override
    protected String url() {
        // The company alias from the shared config becomes part of the path.
        return "/companies/" + ConfigUtils.getInstance().getCompanyAlias() + "/rate_lookup";
    }

    @Override
    protected HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<>();

        // The quoted literal forces the seconds to 00, so 14:37:52 is sent as 14:37:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm':00'");
        String fromStr = sdf.format(from);

        HashMap<String, Object> pickupMap = new HashMap<>();
        HashMap<String, Object> dropoffMap = new HashMap<>();

        ArrayList<HashMap<String, Object>> stopsList = new ArrayList<>();

        pickupMap.put("type", resolveType(pickupAirport, pickupAddress));
        pickupMap.put("address", resolveAddress(pickupAddress, pickupAirport));
        HashMap<String, Object> flight = resolveFlight(pickupAirport, pickupFlight);
        if (flight != null) {
            pickupMap.put("flight", flight);
        }

        dropoffMap.put("type", resolveType(dropoffAirport, dropoffAddress));
        dropoffMap.put("address", resolveAddress(dropoffAddress, dropoffAirport));
        // The flight variable is reused, and the dropoff gets its own map from a fresh call.
        flight = resolveFlight(dropoffAirport, dropoffFlight);
        if (flight != null) {
            dropoffMap.put("flight", flight);
        }

        // Stops are always resolved as addresses, never airports, so each gets type "poi" or
        // "address" and no flight.
        for (Address stopAddress : stopAddresses) {
            HashMap<String, Object> stopAddressMap = new HashMap<>();

            stopAddressMap.put("type", resolveType(null, stopAddress));
            stopAddressMap.put("address", resolveAddress(stopAddress, null));

            stopsList.add(stopAddressMap);
        }

        long duration = resolveDuration();

        // The passenger count is fixed at one, and the passenger id comes from the shared profile.
        params.put("passenger_id", Data.profile.id);
        params.put("scheduled_pickup_at", fromStr);
        params.put("passenger_count", 1);
        params.put("pickup", pickupMap);
        params.put("dropoff", dropoffMap);
        params.put("stops", stopsList);
        // -1 means no end time was given, so duration is left out.
        if (duration != -1) {
            params.put("duration", duration);
        }

        return params;
    }

    /**
     * A non-null airport gives "airport" even if an address is also set.
     */
    private String resolveType(Airport airport, Address address) {
        return airport == null
                ? (address instanceof PoiAddress
                ? "poi"
                : "address")
                : "airport";
    }
    /**
     * Returns null without an airport, a code-only map with an airport but no flight, and full
     * flight details otherwise. The terminal is taken from arrivalTerminal for both pickup and
     * dropoff.
     */
    private HashMap<String, Object> resolveFlight(Airport airport, ScheduledFlight flight) {
        HashMap<String, Object> map = null;
        if (airport != null) {
            if (flight != null) {
                map = new HashMap<>();
                map.put("airport_code", airport.iata);
                map.put("airport_terminal", getEmptyIfNull(flight.arrivalTerminal));
                map.put("airline_name", getEmptyIfNull(flight.airlineName));
                map.put("airline_code", flight.airlineCode);
                map.put("flight_number", flight.flightNumber);
            } else {
                map = new HashMap<>();
                map.put("airport_code", airport.iata);
            }
        }
        return map;
    }

    public HashMap<String, String> resolveAddress(Address address, Airport airport) {
        HashMap<String, String> map;
        // Airport details are sent in place of the address when both exist; with neither, an empty
        // map is sent.
        if(airport != null) {
            map = new HashMap<>();
            map.put("name", getEmptyIfNull(airport.name));
            map.put("country_code", getEmptyIfNull(airport.countryCode));
            // Coordinates are sent as strings here.
            map.put("latitude", "" + airport.latitude);
            map.put("longitude", "" + airport.longitude);
        } else if (address != null){
            map = new HashMap<>();
            map.put("postal_code", getEmptyIfNull(address.postalCode));
            map.put("city", getEmptyIfNull(address.city));
            map.put("address_line1", getEmptyIfNull(address.street));
            map.put("latitude", "" + address.latitude);
            map.put("longitude", "" + address.longitude);
            if (address instanceof PoiAddress) {
                map.put("name", ((PoiAddress)address).name);
            }
            String country = getEmptyIfNull(address.country);
            // Country and state values longer than five characters are sent as empty strings, so
            // "US" passes through but "United States" becomes "".
            if(country.length() > 5) {
                map.put("country_code", "");
            } else {
                map.put("country_code", country);
            }
            String state = getEmptyIfNull(address.state);
            if(state.length() > 5) {
                map.put("state_code", "");
            } else {
                map.put("state_code", state);
            }
        } else {
            map = new HashMap<>();
        }
        return map;
    }

    private long resolveDuration() {
        // Seconds between the pickup and end times, so a two-hour span yields 7200; integer
        // division drops leftover milliseconds.
        return  (to != null)
                ? (to.getTime() - from.getTime()) / 1000
                : -1;
    }

    private String getEmptyIfNull(String s) {
        return s == null ? "" : s;
    }

    @Override
    public void success(String response) {
        NetworkingEvents.rateLookupSuccess.fire(new Rate(response));
    }

    @Override
    public void failure(int code, String response) {
        // The status code is ignored; only the body is forwarded.
        NetworkingEvents.networkFailure.fire(response);
    }
}
