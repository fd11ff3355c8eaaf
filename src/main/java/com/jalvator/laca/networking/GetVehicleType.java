/*
 * Loads one vehicle type of the configured company by id. The reply is parsed into a VehicleType
 * and fired on vehicleTypeSuccess.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.VehicleType;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.util.ConfigUtils;

public class GetVehicleType extends BaseGetRequest {
    private final int id;

    public GetVehicleType(int id) {
        this.id = id;
    }

    @Override
    protected String url() {
        // With alias "demo" and id 3, the path is /companies/demo/vehicle_types/3.
        return "/companies/" + ConfigUtils.getInstance().getCompanyAlias() + "/vehicle_types/" + id;
    }

    @Override
    public void success(String response) {
        NetworkingEvents.vehicleTypeSuccess.fire(new VehicleType(response));
    }
}
