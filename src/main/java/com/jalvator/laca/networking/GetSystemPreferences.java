/*
 * Loads the configured company's settings, with the alias from ConfigUtils in the path. The reply
 * is parsed into SystemPreferences, including its nested objects, and fired on
 * systemPreferencesSuccess.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.SystemPreferences;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.util.ConfigUtils;

public class GetSystemPreferences extends BaseGetRequest {

    @Override
    protected String url() {
        return "/companies/" + ConfigUtils.getInstance().getCompanyAlias() + "/system_preferences";
    }

    @Override
    public void success(String response) {
        NetworkingEvents.systemPreferencesSuccess.fire(new SystemPreferences(response));
    }
}
