package com.jalvator.laca.util;

import com.jalvator.laca.model.AuthData;

/**
 * Keeps the signed-in user's token for the API requests' auth header.
 */
public class AuthUtils {
    private static AuthUtils instance;

    private AuthData authData;

    public static AuthUtils getInstance() {
        if (instance == null) {
            instance = new AuthUtils();
        }
        return instance;
    }

    public void setAuthData(AuthData authData) {
        this.authData = authData;
        SettingsUtils.setLastAuthData(authData);
    }

    public String getToken() {
        return authData != null ? authData.token : null;
    }

    /**
     * Signs out: the token and the saved auth data are forgotten.
     */
    public void reset() {
        authData = null;
        SettingsUtils.setLastAuthData(null);
    }
}
