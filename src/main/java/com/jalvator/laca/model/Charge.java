/*
 * A named charge with its amount, read from JSON. A missing name gives an empty string, and a
 * missing or non-numeric value gives 0.
 */
package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;

import org.json.JSONObject;

public class Charge extends BaseEntity {
    public String name;
    public double value;

    public Charge(JSONObject data) {
        super(data);
    }

    public Charge(String data) {
        super(data);
    }

    @Override
    protected void init() {
        name = data.optString("name");
        value = data.optDouble("value", 0);
    }
}
