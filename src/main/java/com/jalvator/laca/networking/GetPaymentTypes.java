/*
 * Lists the configured company's payment types. The alias from ConfigUtils goes in the path, and
 * the reply's "items" are parsed into PaymentType objects.
 */
package com.jalvator.laca.networking;

import com.jalvator.laca.model.PaymentType;
import com.jalvator.laca.model.base.BaseEntity;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.util.ConfigUtils;

public class GetPaymentTypes extends BaseGetRequest {

    @Override
    protected String url() {
        return "/companies/" + ConfigUtils.getInstance().getCompanyAlias() + "/payment_types";
    }

    @Override
    public void success(String response) {
        // Listeners receive an array, not a single entity.
        NetworkingEvents.paymentTypesSuccess.fire(BaseEntity.extractArray(response, PaymentType.class, "items"));
    }
}
