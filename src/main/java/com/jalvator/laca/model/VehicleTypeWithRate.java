/*
 * Adds a trip's total price and its list of charges to a plain vehicle type.
 */
package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;

import org.json.JSONObject;

/**
 * A vehicle type priced for one trip by a rate lookup.
 */
public class VehicleTypeWithRate extends VehicleType {
    public Double totalAmount;
    public Charge[] charges;

    public VehicleTypeWithRate(JSONObject data) {
        super(data);
    }

    public VehicleTypeWithRate(String data) {
        super(data);
    }

    @Override
    protected void init() {
        // Runs the parent's parsing first, so id and name are filled exactly as for a plain
        // VehicleType.
        super.init();
        // A boxed Double stays null when the reply has no total, so an unpriced type is kept
        // distinct from one priced at 0.
        totalAmount = data.has("total_amount") ? data.optDouble("total_amount") : null;
        charges = extractArray(data, Charge.class, "charges");
    }
}
