/*
 * The customer profile as GetProfile and EditProfile return it. Its JSON keys are the same ones
 * EditProfile sends, cellular_phone1 included, so an edited profile reads back field for field.
 * Missing fields become 0 or empty strings.
 */
package com.jalvator.laca.model;

import com.jalvator.laca.model.base.BaseEntity;

import org.json.JSONObject;

public class Profile extends BaseEntity {
    public int id;
    public String firstName;
    public String lastName;
    public String email;
    public String cellularPhone1;

    public Profile(JSONObject data) {
        super(data);
    }

    public Profile(String data) {
        super(data);
    }

    @Override
    protected void init() {
        id = data.optInt("id");
        firstName = data.optString("first_name");
        lastName = data.optString("last_name");
        email = data.optString("email");
        cellularPhone1 = data.optString("cellular_phone1");
    }
}
