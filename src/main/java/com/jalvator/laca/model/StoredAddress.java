/*
 * Saved address read from a JSON record whose top level holds type and id and whose nested address
 * object holds the address fields. init replaces Address's own parsing, so the Type passed by the
 * Address constructor has no effect here.
 */
package com.jalvator.laca.model;

import java.io.Serializable;

import org.json.JSONObject;

public class StoredAddress extends Address implements Serializable {
    public String addressLine2;
    public String name;
    public String type;
    public String countryCode;

    public StoredAddress(JSONObject data) {
        super(data);
    }

    public StoredAddress(String data) {
        super(data);
    }

    @Override
    protected void init() {
        type = data.optString("type");
        // A missing or non-numeric id gives optInt's 0, so id becomes "0".
        id = String.valueOf(data.optInt("id"));

        // The local data shadows the field. Without a nested address object, every address field
        // keeps its default.
        JSONObject data = this.data.optJSONObject("address");
        if(data != null) {
            name = data.optString("name", "");
            street = data.optString("address_line1", "");
            addressLine2 = data.optString("address_line2", "");
            city = data.optString("city", "");
            postalCode= data.optString("postal_code", "");
            state = data.optString("state_code", "");
            countryCode = data.optString("country_code", "");
            country = data.optString("country", "");
            latitude = data.optDouble("latitude", 0);
            longitude = data.optDouble("longitude", 0);
        }
    }
}
