/*
 * Fetches one page of upcoming reservations, twenty per page in ascending order, from now until a
 * thousand years ahead, and publishes them together with the page number so listeners can tell
 * which page arrived.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.Reservation;
import com.jalvator.laca.model.base.BaseEntity;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class GetUpcomingReservations extends BaseGetRequest {

    private final int page;

    public GetUpcomingReservations(int page) {
        this.page = page;
    }

    @Override
    protected String url() {
        return "/customers/self/reservations/upcoming";
    }

    @Override
    protected HashMap<String, Object> params() {
        HashMap<String, Object> map = new HashMap<>();
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String from = sdf.format(cal.getTime());
        // Adding 1000 years makes the upper bound effectively open-ended.
        cal.add(Calendar.YEAR, 1000);
        String to = sdf.format(cal.getTime());
        map.put("from", from);
        map.put("to", to);
        // Paging values are sent as integers.
        map.put("page_index", page);
        map.put("page_size", 20);
        map.put("sort_order", "asc");
        return map;
    }

    @Override
    public void success(String response) {
        Reservation[] reservations = BaseEntity.extractArray(response, Reservation.class, "items");
        NetworkingEvents.upcomingReservationsSuccess.fire(new Message(page, reservations));
    }

    /**
     * Pairs the requested page with its results; the page is the one passed to the constructor,
     * not read from the response.
     */
    public static class Message {
        public int page;
        public Reservation[] reservations;

        public Message(int page, Reservation[] reservations) {
            this.page = page;
            this.reservations = reservations;
        }
    }
}
