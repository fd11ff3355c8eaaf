/*
 * Supplies the PUT verb, so BaseRequest sends any params as a JSON body.
 */
package com.jalvator.laca.networking.base;

public abstract class BasePutRequest extends BaseRequest {
    @Override
    protected String method() {
        return "PUT";
    }
}
