/*
 * A vehicle type's id and name, read from JSON. VehicleTypeWithRate extends it and runs this init
 * first.
 */
package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;

import org.json.JSONObject;

public class VehicleType extends BaseEntity {
    public int id;
    public String name;

    public VehicleType(JSONObject data) {
        super(data);
    }

    public VehicleType(String data) {
        super(data);
    }

    @Override
    protected void init() {
        id = data.optInt("id");
        name = data.optString("name");
    }
}
