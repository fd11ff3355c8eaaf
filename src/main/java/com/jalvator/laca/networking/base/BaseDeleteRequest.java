/*
 * Supplies the DELETE verb, so BaseRequest puts any params in the query string.
 */
package com.jalvator.laca.networking.base;

public abstract class BaseDeleteRequest extends BaseRequest {
    @Override
    protected String method() {
        return "DELETE";
    }
}
