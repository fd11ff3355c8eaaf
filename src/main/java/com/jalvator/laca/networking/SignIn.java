/*
 * Sends the user name and password as a JSON body to the sign-in endpoint and fires the parsed
 * AuthData on signInSuccess. Failures take BaseRequest's default path to apiFailure.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.AuthData;
import com.jalvator.laca.networking.base.BasePostRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

import java.util.HashMap;

/**
 * POST /customers/sign_in: trades the user name and password for a token.
 */
public class SignIn extends BasePostRequest {
    private final String username;
    private final String password;

    public SignIn(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected String url() {
        return "/customers/sign_in";
    }

    @Override
    protected HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        return params;
    }

    @Override
    protected boolean includeAuthHeaders() {
        // Returning false makes execute skip the AuthUtils lookup and send no Authorization
        // header.
        return false;
    }

    @Override
    public void success(String response) {
        // A reply without access_token yields an AuthData whose token is null.
        NetworkingEvents.signInSuccess.fire(new AuthData(response));
    }
}
