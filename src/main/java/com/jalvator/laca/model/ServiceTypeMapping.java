/*
 * Holds which service type id counts as hourly, read from the object nested in SystemPreferences.
 */
package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;

import org.json.JSONObject;

public class ServiceTypeMapping extends BaseEntity {
    public int defaultHourlyServiceTypeId;

    public ServiceTypeMapping(JSONObject data) {
        super(data);
    }

    public ServiceTypeMapping(String data) {
        super(data);
    }

    @Override
    protected void init() {
        // An absent key gives -1 rather than 0, so it cannot be mistaken for id 0.
        defaultHourlyServiceTypeId = data.optInt("default_hourly_service_type_id", -1);
    }
}
