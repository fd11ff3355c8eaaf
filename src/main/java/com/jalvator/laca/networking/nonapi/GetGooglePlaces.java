/*
 * Asks Google's place autocomplete for predictions matching a search text and fires
 * googlePlacesSuccess with one GoogleAddress-typed Address per prediction. Parsing here never
 * fails: a body that is not a JSON object, or has no predictions array, still fires success, just
 * with an empty array.
 */
package com.jalvator.laca.networking.nonapi;

import com.jalvator.laca.model.Address;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.util.ConfigUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google place predictions for a search text, each an Address of Type.GoogleAddress that holds
 * its place id.
 */
public class GetGooglePlaces extends BaseGetRequest {
	private final String input;

	public GetGooglePlaces(String input) {
		this.input = input;
	}

	@Override
	protected String url() {
		return "/maps/api/place/autocomplete/json";
	}

	@Override
	protected HashMap<String, Object> params() {
		HashMap<String, Object> params = new HashMap<>();
		params.put("input", input);
		return params;
	}

	@Override
	protected String baseApiUrl() {
		return ConfigUtils.getInstance().getGoogleBaseUrl();
	}

	@Override
	protected boolean includeAuthHeaders() {
		return false;
	}

	@Override
	public void success(String response) {
		JSONArray predictions;
		try {
			// optJSONArray returns null when predictions is missing or is not an array. Only the
			// JSONObject constructor throws, and it does so on text that is not a JSON object.
			predictions = new JSONObject(response).optJSONArray("predictions");
		} catch (JSONException e) {
			predictions = null;
		}
		// Both null cases give length 0, so the loop is skipped. For example, a body of {} fires
		// an Address[0].
		Address[] addresses = new Address[predictions != null ? predictions.length() : 0];
		for (int i = 0; i < addresses.length; i++) {
			// optJSONObject gives null for an element that is not an object, and that null is
			// passed to Address unchanged.
			addresses[i] = new Address(predictions.optJSONObject(i), Address.Type.GoogleAddress);
		}
		NetworkingEvents.googlePlacesSuccess.fire(addresses);
	}
}
