/*
 * Shows completed reservations in a RecyclerView, or a placeholder whose button opens MainActivity
 * when there are none. onCreate wires up the table, its adapter and the two buttons, and the
 * CompletedReservationsSuccess handler then chooses between the placeholder and the list. The
 * adapter has no data of its own and reads pastReservations on every call, so new results reach
 * the screen by replacing that field and notifying. No drawer layout or drawer view is given to
 * BaseDrawerActivity.
 */
package com.jalvator.laca.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.jalvator.laca.App;
import com.jalvator.laca.R;
import com.jalvator.laca.activities.BaseDrawerActivity;
import com.jalvator.laca.activities.MainActivity;
import com.jalvator.laca.activities.viewholders.MyRideCellViewHolder;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.Reservation;
import com.jalvator.laca.networking.GetCompletedReservations;
import com.jalvator.laca.networking.events.EventBus;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the user's completed reservations. The list is requested on every resume, and the result
 * arrives through the event bus.
 */
public class RideHistoryActivity extends BaseDrawerActivity {

    private View noRidesView;
    private RecyclerView table;

    /**
     * Starts empty, so getItemCount is 0 until the first non-empty result replaces the list.
     */
    List<Reservation> pastReservations = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_history);

        table = (RecyclerView)findViewById(R.id.table);
        table.setLayoutManager(new LinearLayoutManager(this));
        table.setAdapter(new Adapter());

        noRidesView = findViewById(R.id.no_rides_holder);
        noRidesView.findViewById(R.id.make_a_reservation_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeReservationClicked();
            }
        });
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        CustomizerPipe.customize(this);
    }

    @App.IBAction
    private void makeReservationClicked() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Subscribed only between onResume and onPause; events posted while paused are not
        // delivered to this screen, so the list is requested on every resume.
        EventBus.register(this);
        new GetCompletedReservations(-15552000L).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBus.unregister(this);
    }

    @Subscribe
    public void on(NetworkingEvents.CompletedReservationsSuccess message) {
        // A null or zero-length array counts as no rides: the placeholder is shown and the table
        // is removed from the layout. The null checks make this branch do nothing for views that
        // were not found.
        if (message.content == null || message.content.length == 0) {
            if (noRidesView != null) {
                showView(noRidesView);

                if (table != null) {
                    table.setVisibility(View.GONE);
                }
            }
        } else {
            // Arrays.asList wraps the array without copying it, so the adapter reads
            // message.content directly through a fixed-size list. This branch does not change the
            // visibility of the table or the placeholder.
            pastReservations = Arrays.asList(message.content);
            table.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected DrawerLayout findDrawerLayout() {
        return null;
    }

    @Override
    protected View findDrawer() {
        return null;
    }

    private class Adapter extends RecyclerView.Adapter<MyRideCellViewHolder> {
        @Override
        public MyRideCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = RideHistoryActivity.this.getLayoutInflater().inflate(R.layout.layout_my_ride_element, parent, false);
            return new MyRideCellViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyRideCellViewHolder holder, int position) {
            // The position is always within pastReservations, because getItemCount reports that
            // list's size.
            holder.setReservation(pastReservations.get(position));
        }

        @Override
        public int getItemCount() {
            return pastReservations.size();
        }
    }
}
