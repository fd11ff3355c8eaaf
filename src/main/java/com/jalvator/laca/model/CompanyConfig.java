/*
 * Holds the company's currency code, taken from the "currency_code" key of the reply that
 * GetCompanyConfig fetches. A missing key leaves an empty string.
 */
package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;

import org.json.JSONObject;

public class CompanyConfig extends BaseEntity {
    public String currencyCode;

    public CompanyConfig(JSONObject data) {
        super(data);
    }

    public CompanyConfig(String data) {
        super(data);
    }

    @Override
    protected void init() {
        currencyCode = data.optString("currency_code");
    }
}
