/*
 * Reads a Google Directions reply into the map bounds and the encoded polyline strings of the
 * first route. init looks only at routes[0]: it takes the northeast and southwest corners from the
 * route's bounds, then walks every leg and every step in order and collects each step's polyline
 * points string. Missing routes, legs, steps or polylines are skipped, so points ends up as an
 * empty array rather than null when nothing is found.
 */
package com.jalvator.laca.model;

import com.google.android.m4b.maps.model.LatLng;
import com.jalvator.laca.model.base.BaseEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Directions extends BaseEntity {
    public String[] points;
    public LatLng northEast;
    public LatLng southWest;

    public Directions(JSONObject data) {
        super(data);
    }

    public Directions(String data) {
        super(data);
    }

    @Override
    protected void init() {
        List<String> pointsList = new ArrayList<>();

        JSONArray routesData = data.optJSONArray("routes");
        JSONObject route = null;
        if(routesData != null && routesData.length() > 0)
            route = routesData.optJSONObject(0);

        if(route != null) {
            // let's get bounds JSON object
            JSONObject bounds = route.optJSONObject("bounds");
            if(bounds != null) {
                JSONObject ne = bounds.optJSONObject("northeast");
                JSONObject sw = bounds.optJSONObject("southwest");
                // The coordinates pass through float, so they keep less precision than the doubles
                // in the JSON.
                northEast = new LatLng((float)ne.optDouble("lat"), (float)ne.optDouble("lng"));
                southWest = new LatLng((float)sw.optDouble("lat"), (float)sw.optDouble("lng"));
            }

            // now let's get the polyline info
            JSONArray legs = route.optJSONArray("legs");
            if(legs != null) {
                for (int legIndex = 0; legIndex < legs.length(); legIndex++) {
                    JSONObject leg = legs.optJSONObject(legIndex);
                    if(leg == null)
                        continue;

                    JSONArray steps = leg.optJSONArray("steps");
                    if(steps == null)
                        continue;

                    for (int stepIndex = 0; stepIndex < steps.length(); stepIndex++) {
                        JSONObject step = steps.optJSONObject(stepIndex);
                        if(step == null)
                            continue;

                        JSONObject polyline = step.optJSONObject("polyline");
                        String points = polyline != null ? polyline.optString("points", null) : null;
                        if(points != null)
                            pointsList.add(points);
                    }
                }
            }
        }

        // The strings keep leg order and then step order, so the first string belongs to the first
        // step of the first leg.
        this.points = pointsList.toArray(new String[pointsList.size()]);
    }
}
