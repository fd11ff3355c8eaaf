/*
 * Searches airports by free text. The search string is sent as a query parameter, and the reply's
 * "items" become Airport objects fired on airportsSuccess.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.Airport;
import com.jalvator.laca.model.base.BaseEntity;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

import java.util.HashMap;

/**
 * GET /resources/airports: airports whose code is the search text, or whose name or city holds it.
 */
public class GetAirports extends BaseGetRequest {
    private final String search;

    public GetAirports(String search) {
        this.search = search;
    }

    @Override
    protected HashMap<String, Object> params() {
        HashMap<String, Object> map = new HashMap<>();
        // This is URL-encoded by BaseRequest, so "new york" is sent as ?search=new+york.
        map.put("search", search);
        return map;
    }

    @Override
    protected String url() {
        return "/resources/airports";
    }

    @Override
    public void success(String response) {
        // Turns each element of the reply's "items" into an Airport.
        NetworkingEvents.airportsSuccess.fire(BaseEntity.extractArray(response, Airport.class, "items"));
    }
}
