/*
 * Fetches the configured company's record at /companies/<alias>, using the alias from ConfigUtils.
 * The reply is parsed into CompanyInfo and fired on companyInfoSuccess.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.CompanyInfo;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.util.ConfigUtils;

public class GetCompanyInfo extends BaseGetRequest {

    @Override
    protected String url() {
        return "/companies/" + ConfigUtils.getInstance().getCompanyAlias() + "";
    }

    @Override
    public void success(String response) {
        NetworkingEvents.companyInfoSuccess.fire(new CompanyInfo(response));
    }
}
