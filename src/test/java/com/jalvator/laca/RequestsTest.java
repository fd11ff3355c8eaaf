/*
 * Tests two networking jobs by subscribing the test itself to the event bus and recording the
 * content of whichever result event arrives. Each test registers, starts a job, polls until
 * received is set, then unregisters before checking it, so a later event cannot change what is
 * asserted.
 */
package com.jalvator.laca;

import com.google.android.m4b.maps.model.LatLng;
import com.jalvator.laca.model.Directions;
import com.jalvator.laca.networking.GetStoredAddresses;
import com.jalvator.laca.networking.events.EventBus;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.networking.nonapi.GetGoogleDirections;
import com.squareup.otto.Subscribe;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The networking base against the stand-in server: the Google directions job, and an API request
 * that goes out without a token.
 */
public class RequestsTest extends AppTestBase {
    /**
     * Null until either subscriber fires, which is what the awaits poll on.
     */
    private Object received;

    @Subscribe
    public void on(NetworkingEvents.GoogleDirectionsSuccess message) {
        received = message.content;
    }

    @Subscribe
    public void on(NetworkingEvents.ApiFailure message) {
        received = message.content;
    }

    @Test
    public void directionsGiveBoundsAndOnePolylinePerLeg() {
        EventBus.register(this);
        new GetGoogleDirections(new LatLng(40.7484, -73.9857), new LatLng(40.7527, -73.9772),
                new LatLng[]{new LatLng(40.7614, -73.9776)}).execute();
        await("directions", () -> received != null);
        EventBus.unregister(this);

        Directions directions = (Directions) received;
        assertEquals(2, directions.points.length);
        assertEquals(40.7614, directions.northEast.latitude, 1e-4);
        assertEquals(-73.9772, directions.northEast.longitude, 1e-4);
        assertEquals(40.7484, directions.southWest.latitude, 1e-4);
        assertEquals(-73.9857, directions.southWest.longitude, 1e-4);
    }

    @Test
    public void requestWithoutTokenFailsWithServerMessage() {
        EventBus.register(this);
        // No sign-in happens first, so the request goes out without a token and the failure
        // event's content is the server's text.
        new GetStoredAddresses().execute();
        await("failure", () -> received != null);
        EventBus.unregister(this);

        assertEquals("Not signed in", received);
    }
}
