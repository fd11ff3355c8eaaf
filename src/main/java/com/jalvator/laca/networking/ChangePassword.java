/*
 * Sends the current and new passwords as a JSON body. A success carries no data, so
 * changePasswordSuccess listeners receive null. A rejected password takes BaseRequest's default
 * failure path, which fires the server's message on apiFailure.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.networking.base.BasePutRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;

import java.util.HashMap;

/**
 * PUT /customers/self/password; a wrong current password fails with the server's message.
 */
public class ChangePassword extends BasePutRequest {
    private final String currentPassword;
    private final String newPassword;

    public ChangePassword(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }

    @Override
    protected String url() {
        return "/customers/self/password";
    }

    @Override
    protected HashMap<String, Object> params() {
        // Builds a fresh map on each call; no parent params are merged in.
        HashMap<String, Object> params = new HashMap<>();
        params.put("current_password", currentPassword);
        params.put("new_password", newPassword);
        return params;
    }

    @Override
    public void success(String response) {
        // The reply body is ignored; only the 2xx status matters here.
        NetworkingEvents.changePasswordSuccess.fire(null);
    }
}
