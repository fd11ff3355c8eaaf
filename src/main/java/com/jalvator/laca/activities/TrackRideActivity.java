/*
 * Draws one reservation into five labels: number, state, pickup, dropoff and pickup time. onCreate
 * fills them from the JSON extra, and each onResume registers on the event bus and requests the
 * reservation by its id extra. A ReservationDetailsSuccess event then redraws the same labels
 * through showReservation. stateText and addressText turn the status and addresses into display
 * text.
 */
package com.jalvator.laca.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvator.laca.R;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.Reservation;
import com.jalvator.laca.model.StoredAddress;
import com.jalvator.laca.networking.GetReservationDetails;
import com.jalvator.laca.networking.events.EventBus;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;

/**
 * Shows an in-progress ride. It is drawn at once from the reservation JSON it was opened with, and
 * fetched again every time the screen resumes.
 */
public class TrackRideActivity extends CustomizableActivity {

    /**
     * The id drives every refetch; the JSON only gives the first drawing.
     */
    public static final String RESERVATION_ID_KEY = "reservation id key";
    public static final String RESERVATION_JSON_KEY = "reservation json key";

    private int reservationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_ride);

        // -1 when the intent carries no id; the value is read once and reused by every onResume.
        reservationId = getIntent().getIntExtra(RESERVATION_ID_KEY, -1);
        showReservation(new Reservation(getIntent().getStringExtra(RESERVATION_JSON_KEY)));

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        CustomizerPipe.customize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the request goes out so its answer can reach on(); an answer arriving
        // after onPause is not delivered here, and the next resume asks again.
        EventBus.register(this);
        new GetReservationDetails(reservationId).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    @Subscribe
    public void on(NetworkingEvents.ReservationDetailsSuccess message) {
        // The fetched reservation replaces every label, as the first drawing did.
        showReservation(message.content);
    }

    private void showReservation(Reservation reservation) {
        ((TextView) findViewById(R.id.id_label)).setText("#" + reservation.confirmationNumber);
        ((TextView) findViewById(R.id.state_label)).setText(stateText(reservation.status));
        ((TextView) findViewById(R.id.pickup_label)).setText(addressText(reservation.pickupAddress));
        // A missing dropoff, or one with neither name nor street, comes back "" and shows the
        // no-dropoff text.
        String dropoff = addressText(reservation.dropoffAddress);
        ((TextView) findViewById(R.id.dropoff_label)).setText(dropoff.isEmpty() ? getString(R.string.ride_no_dropoff) : dropoff);
        ((TextView) findViewById(R.id.time_label)).setText(new SimpleDateFormat("MMM d '@' h:mma").format(reservation.pickupTime));
    }

    /**
     * A status with no words of its own is shown as the server sent it.
     */
    private String stateText(String status) {
        // status must not be null: a switch on a String throws NullPointerException for null.
        switch (status) {
            case "en_route":
                return getString(R.string.track_ride_state_en_route);
            case "on_location":
                return getString(R.string.track_ride_state_on_location);
            case "passenger_on_board":
                return getString(R.string.track_ride_state_passenger_on_board);
            case "completed":
                return getString(R.string.track_ride_state_completed);
            case "cancelled":
                return getString(R.string.track_ride_state_cancelled);
            default:
                return status;
        }
    }

    /**
     * The name when there is one, else the street; "" for a missing address.
     */
    private String addressText(StoredAddress address) {
        if (address == null) {
            return "";
        }
        // An empty name falls back too, e.g. name "" and street "350 5th Avenue" gives the street.
        return address.name != null && !address.name.isEmpty() ? address.name
                : address.street != null ? address.street : "";
    }
}
