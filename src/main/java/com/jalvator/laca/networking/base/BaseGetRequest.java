/*
 * Supplies the GET verb, so BaseRequest puts any params in the query string.
 */
package com.jalvator.laca.networking.base;

public abstract class BaseGetRequest extends BaseRequest {
    @Override
    protected String method() {
        return "GET";
    }
}
