/*
 * A stored payment card as the API lists it: a numeric id, the last digits and a type string. A
 * missing id parses as 0, and missing strings parse as empty.
 */
package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;

import org.json.JSONObject;

public class CreditCard extends BaseEntity {
    public int id;
    public String lastDigits;
    public String type;

    public CreditCard(JSONObject data) {
        super(data);
    }

    public CreditCard(String data) {
        super(data);
    }

    @Override
    protected void init() {
        id = data.optInt("id");
        lastDigits = data.optString("last_digits");
        type = data.optString("type");
    }
}
