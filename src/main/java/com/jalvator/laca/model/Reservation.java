package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;
import com.jalvator.laca.util.DateUtil;

import java.util.Date;

import org.json.JSONObject;

public class Reservation extends BaseEntity {
    public int id;
    public String confirmationNumber;
    public String status;
    public Date pickupTime;
    public StoredAddress pickupAddress;
    public StoredAddress dropoffAddress;
    public StoredAddress[] stops;
    public int vehicleTypeId;
    public int paymentTypeId;
    public int serviceTypeId;
    public long duration;
    public String note;
    public double totalAmount;
    public Charge[] charges;

    public Reservation(JSONObject data) {
        super(data);
    }

    public Reservation(String data) {
        super(data);
    }

    @Override
    protected void init() {
        id = data.optInt("id");
        confirmationNumber = data.optString("confirmation_number");
        status = data.optString("status");
        pickupTime = DateUtil.parseDate(data.optString("scheduled_pickup_at"));
        pickupAddress = new StoredAddress(data.optJSONObject("pickup"));
        // A ride without a drop-off gets an empty one, which the screens show as "no drop-off".
        dropoffAddress = new StoredAddress(data.optJSONObject("dropoff"));
        stops = extractArray(data, StoredAddress.class, "stops");
        vehicleTypeId = data.optInt("vehicle_type_id");
        paymentTypeId = data.optInt("payment_type_id");
        serviceTypeId = data.optInt("service_type_id");
        duration = data.optLong("duration");
        note = data.optString("note");
        totalAmount = data.optDouble("total_amount", 0);
        charges = extractArray(data, Charge.class, "charges");
    }

    /**
     * A ride is in progress from the moment its driver is on the way until the passenger is
     * dropped off.
     */
    public boolean isInProgressState() {
        return "en_route".equals(status) || "on_location".equals(status) || "passenger_on_board".equals(status);
    }

    /**
     * Two copies of one ride, such as the one a details screen loaded and the one in a list, are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Reservation && ((Reservation) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
