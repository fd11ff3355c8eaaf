/*
 * Fetches completed reservations in a time window computed from the current time and publishes the
 * parsed "items" array.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.Reservation;
import com.jalvator.laca.model.base.BaseEntity;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class GetCompletedReservations extends BaseGetRequest {

    private final long offsetInSeconds;

    public GetCompletedReservations(long offsetInSeconds) {
        this.offsetInSeconds = offsetInSeconds;
    }

    @Override
    protected String url() {
        return "/customers/self/reservations/completed";
    }

    @Override
    protected HashMap<String, Object> params() {
        HashMap<String, Object> map = new HashMap<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        // "to" is the current local time; "from" is that time shifted by offsetInSeconds, so an
        // offset of -86400 makes the window start one day earlier.
        map.put("to", sdf.format(cal.getTime()));
        cal.setTimeInMillis(cal.getTimeInMillis() + offsetInSeconds * 1000);
        map.put("from", sdf.format(cal.getTime()));
        return map;
    }

    @Override
    public void success(String response) {
        // A malformed body or a missing "items" key yields an empty array, not an error.
        Reservation[] res = BaseEntity.extractArray(response, Reservation.class, "items");
        NetworkingEvents.completedReservationsSuccess.fire(res);
    }
}
