/*
 * Fetches the configured company's currency setting. The company alias from ConfigUtils is read on
 * each url() call and placed in the path, and the reply becomes a CompanyConfig fired on
 * companyConfigSuccess.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.CompanyConfig;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.util.ConfigUtils;

public class GetCompanyConfig extends BaseGetRequest {

    @Override
    protected String url() {
        return "/companies/" + ConfigUtils.getInstance().getCompanyAlias() + "/currency";
    }

    @Override
    public void success(String response) {
        NetworkingEvents.companyConfigSuccess.fire(new CompanyConfig(response));
    }
}
