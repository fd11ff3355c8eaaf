/*
 * Saves the four editable profile fields and returns the server's copy. params maps the fields to
 * the JSON keys that Profile reads, and success parses the reply into a Profile fired on
 * editProfileSuccess. Data.profile is not touched here.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.Profile;
import com.jalvator.laca.networking.base.BasePutRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

import java.util.HashMap;

/**
 * PUT /customers/self; the answer is the saved profile.
 */
public class EditProfile extends BasePutRequest {
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String phone;

    public EditProfile(String firstName, String lastName, String email, String phone) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
    }

    @Override
    protected String url() {
        return "/customers/self";
    }

    @Override
    protected HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<>();
        // All four fields are sent on every call, not just the ones that changed.
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        params.put("email", email);
        // The phone is sent as cellular_phone1, the key that Profile reads back into
        // cellularPhone1.
        params.put("cellular_phone1", phone);
        return params;
    }

    @Override
    public void success(String response) {
        NetworkingEvents.editProfileSuccess.fire(new Profile(response));
    }
}
