/*
 * A payment option from the "items" list that GetPaymentTypes fetches: an id, a display name and a
 * type string. Absent keys give 0 or an empty string.
 */
package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;

import org.json.JSONObject;

public class PaymentType extends BaseEntity {
    public int id;
    public String name;
    public String type;

    public PaymentType(JSONObject data) {
        super(data);
    }

    public PaymentType(String data) {
        super(data);
    }

    @Override
    protected void init() {
        id = data.optInt("id");
        name = data.optString("name");
        type = data.optString("type");
    }
}
