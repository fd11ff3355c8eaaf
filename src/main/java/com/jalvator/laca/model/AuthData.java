package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;

import org.json.JSONObject;

/**
 * The sign-in answer; token goes in the auth header of every API request.
 */
public class AuthData extends BaseEntity {
    public String token;

    public AuthData(JSONObject data) {
        super(data);
    }

    public AuthData(String data) {
        super(data);
    }

    @Override
    protected void init() {
        token = data.optString("access_token", null);
    }
}
