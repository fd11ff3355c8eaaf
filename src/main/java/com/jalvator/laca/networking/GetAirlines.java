/*
 * Searches airlines by free text. The search string becomes the single query parameter of a GET,
 * and the reply's "items" array becomes Airline objects fired on airlinesSuccess.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.Airline;
import com.jalvator.laca.model.base.BaseEntity;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

import java.util.HashMap;

/**
 * GET /resources/airlines: airlines whose code is the search text, or whose name holds it.
 */
public class GetAirlines extends BaseGetRequest {
    private final String search;

    public GetAirlines(String search) {
        this.search = search;
    }

    @Override
    protected HashMap<String, Object> params() {
        HashMap<String, Object> map = new HashMap<>();
        // BaseRequest URL-encodes the value, so a two-word search such as "blue sky" goes out as
        // ?search=blue+sky.
        map.put("search", search);
        return map;
    }

    @Override
    protected String url() {
        return "/resources/airlines";
    }

    @Override
    public void success(String response) {
        // extractArray parses the raw reply string and reads its "items" key into an Airline
        // array.
        NetworkingEvents.airlinesSuccess.fire(BaseEntity.extractArray(response, Airline.class, "items"));
    }
}
