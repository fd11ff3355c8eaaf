package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;

import org.json.JSONObject;

/**
 * The company's settings: which service type is hourly, and the online reservation rules.
 */
public class SystemPreferences extends BaseEntity {
    public ServiceTypeMapping serviceTypeMapping;
    public Ores ores;

    public SystemPreferences(JSONObject data) {
        super(data);
    }

    public SystemPreferences(String data) {
        super(data);
    }

    @Override
    protected void init() {
        serviceTypeMapping = new ServiceTypeMapping(data.optJSONObject("service_type_mapping"));
        ores = new Ores(data.optJSONObject("ores"));
    }

    /**
     * Online reservation settings: whether a ride may be cancelled, and up to how many seconds
     * before its pickup.
     */
    public static class Ores extends BaseEntity {
        public boolean cancelAndModifyReservationAllowed;
        public int cancelAndModifyReservationAllowedUpTo;

        public Ores(JSONObject data) {
            super(data);
        }

        @Override
        protected void init() {
            cancelAndModifyReservationAllowed = data.optBoolean("cancel_and_modify_reservation_allowed");
            cancelAndModifyReservationAllowedUpTo = data.optInt("cancel_and_modify_reservation_allowed_up_to");
        }
    }
}
