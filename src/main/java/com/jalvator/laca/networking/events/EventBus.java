package com.jalvator.laca.networking.events;

import com.squareup.otto.Bus;

/**
 * The app's one otto bus. Events are posted and received on the main thread.
 */
public class EventBus {
    private static final Bus BUS = new Bus();

    public static void register(Object subscriber) {
        BUS.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        BUS.unregister(subscriber);
    }

    public static void post(Object event) {
        BUS.post(event);
    }
}
