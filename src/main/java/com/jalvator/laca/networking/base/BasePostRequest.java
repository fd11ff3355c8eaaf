/*
 * Supplies the POST verb, so BaseRequest sends any params as a JSON body.
 */
package com.jalvator.laca.networking.base;

public abstract class BasePostRequest extends BaseRequest {
    @Override
    protected String method() {
        return "POST";
    }
}
