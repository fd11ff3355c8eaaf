/*
 * The company's name and first phone number, read from JSON. A missing name becomes an empty
 * string, but phone1 stays null when its key is absent.
 */
package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;

import org.json.JSONObject;

public class CompanyInfo extends BaseEntity {
    public String name;
    public String phone1;

    public CompanyInfo(JSONObject data) {
        super(data);
    }

    public CompanyInfo(String data) {
        super(data);
    }

    @Override
    protected void init() {
        name = data.optString("name");
        phone1 = data.optString("phone1", null);
    }
}
