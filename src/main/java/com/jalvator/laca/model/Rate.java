package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;

import org.json.JSONObject;

/**
 * A rate lookup's answer: every vehicle type with its price for the trip.
 */
public class Rate extends BaseEntity {
    public VehicleTypeWithRate[] vehicleTypes;

    public Rate(JSONObject data) {
        super(data);
    }

    public Rate(String data) {
        super(data);
    }

    @Override
    protected void init() {
        vehicleTypes = extractArray(data, VehicleTypeWithRate.class, "vehicle_types");
    }
}
