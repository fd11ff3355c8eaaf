/*
 * Loads the signed-in customer's profile with an authorised GET and fires the parsed Profile on
 * profileSuccess.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.Profile;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

public class GetProfile extends BaseGetRequest {

    @Override
    protected String url() {
        return "/customers/self";
    }

    @Override
    public void success(String response) {
        NetworkingEvents.profileSuccess.fire(new Profile(response));
    }
}
