/*
 * An airline read from JSON: its IATA code and name. Each is read with optString, so a missing key
 * yields an empty string rather than an exception.
 */
package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;

import org.json.JSONObject;

public class Airline extends BaseEntity {
    public String iata;
    public String name;

    public Airline(JSONObject data) {
        super(data);
    }

    public Airline(String data) {
        super(data);
    }

    @Override
    protected void init() {
        iata = data.optString("iata");
        name = data.optString("name");
    }
}
