/*
 * Place-details address that also keeps the place's name from result.name, and an empty name when
 * the result or the name is missing.
 */
package com.jalvator.laca.model;

import java.io.Serializable;

import org.json.JSONObject;

public class PoiAddress extends Address implements Serializable {
    public String name;

    public PoiAddress(JSONObject data) {
        super(data, Type.GooglePlaceDetail);

        name = getName(data);
    }

    public PoiAddress(String data) {
        super(data, Type.GooglePlaceDetail);

        // The name is read only when parsed JSON is available.
        JSONObject jsonData = getData();
        if(jsonData != null)
            name = getName(jsonData);
    }

    private String getName(JSONObject obj) {
        JSONObject res = obj.optJSONObject("result");
        return res != null ? res.optString("name", "") : "";
    }
}
