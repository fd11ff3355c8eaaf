/*
 * An airport read from JSON: its code, name, city, country code and coordinates. Missing text keys
 * become empty strings.
 */
package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;

import org.json.JSONObject;

public class Airport extends BaseEntity {
    public String iata;
    public String name;
    public String city;
    public String countryCode;
    public double latitude;
    public double longitude;

    public Airport(JSONObject data) {
        super(data);
    }

    public Airport(String data) {
        super(data);
    }

    @Override
    protected void init() {
        iata = data.optString("iata");
        name = data.optString("name");
        city = data.optString("city");
        countryCode = data.optString("country_code");
        // A missing or non-numeric coordinate becomes 0 instead of the NaN that optDouble would
        // otherwise give.
        latitude = data.optDouble("latitude", 0);
        longitude = data.optDouble("longitude", 0);
    }
}
