/*
 * Fetches one Google place's details by place id. The base request joins the Google base URL, the
 * details path and the placeid parameter, and sends them without the app's auth headers. On
 * success it fires googlePlaceDetailsSuccess with the body parsed as a PoiAddress.
 */
package com.jalvator.laca.networking.nonapi;

import com.jalvator.laca.model.PoiAddress;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.util.ConfigUtils;

import java.util.HashMap;

/**
 * A Google place's details: its name, coordinates and address parts.
 */
public class GetGooglePlaceDetails extends BaseGetRequest {
	private final String placeId;

	public GetGooglePlaceDetails(String placeId) {
		this.placeId = placeId;
	}

	@Override
	protected String url() {
		return "/maps/api/place/details/json";
	}

	@Override
	protected HashMap<String, Object> params() {
		HashMap<String, Object> params = new HashMap<>();
		params.put("placeid", placeId);
		return params;
	}

	@Override
	protected String baseApiUrl() {
		return ConfigUtils.getInstance().getGoogleBaseUrl();
	}

	@Override
	protected boolean includeAuthHeaders() {
		// The app's own auth headers are kept off this request to the Google host.
		return false;
	}

	@Override
	public void success(String response) {
		// Parsing is left entirely to PoiAddress's constructor, which receives the whole response
		// text.
		NetworkingEvents.googlePlaceDetailsSuccess.fire(new PoiAddress(response));
	}
}
