/*
 * Builds a GET request for a route from a pickup point to a dropoff point through optional stops.
 * params() turns the coordinates into origin, destination and waypoints query values. success()
 * parses the response text into a Directions object.
 */
package com.jalvator.laca.networking.nonapi;

import com.google.android.m4b.maps.model.LatLng;
import com.jalvator.laca.model.Directions;
import com.jalvator.laca.networking.base.BaseGetRequest;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.util.ConfigUtils;

import java.util.HashMap;

/**
 * Requests a route from the Google Directions endpoint at the configured Google base URL; the result is delivered through
 * NetworkingEvents rather than returned.
 */
public class GetGoogleDirections extends BaseGetRequest {
	private final LatLng pickup, dropoff;
	/**
	 * May be null or empty; in either case no waypoints parameter is sent.
	 */
	private final LatLng[] stops;

	/**
	 * Retrieve google directions that takes into account pickup, dropoff, and any stops
	 */
	public GetGoogleDirections(LatLng pickupLocation, LatLng dropoffLocation, LatLng[] stopLocations) {
		// Pickup and dropoff must be non-null, because params() reads their coordinates without a
		// check.
		this.pickup = pickupLocation;
		this.dropoff = dropoffLocation;
		this.stops = stopLocations;
	}

	@Override
	protected String url() {
		return "/maps/api/directions/json";
	}

	@Override
	protected HashMap<String, Object> params() {
		HashMap<String,Object> params = new HashMap<String, Object>();
		// Each point is written as "lat,lng" using Java's default double-to-text form, for example
		// 1.5,2.0 gives "1.5,2.0".
		params.put("origin", pickup.latitude + "," + pickup.longitude);
		params.put("destination", dropoff.latitude + "," + dropoff.longitude);

		if (stops != null && stops.length > 0) {

			StringBuilder sb = new StringBuilder();
			// The first stop is written with no separator so that every later stop can be prefixed
			// with '|'; stops (1,2) and (3,4) give "1.0,2.0|3.0,4.0".
			sb.append(stops[0].latitude).append(',').append(stops[0].longitude);
			for (int i = 1; i < stops.length; i++) {
				LatLng stop = stops[i];
				sb.append('|').append(stop.latitude).append(',').append(stop.longitude);
			}
			params.put("waypoints", sb.toString());

		}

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
		Directions dir = new Directions(response);
		NetworkingEvents.googleDirectionsSuccess.fire(dir);
	}

}
