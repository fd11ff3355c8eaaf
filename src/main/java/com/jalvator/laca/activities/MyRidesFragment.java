/*
 * Shows the signed-in user's rides as one scrolling list: rides in progress first, then upcoming
 * rides loaded page by page from the server. Between onResume and onPause the fragment is
 * registered on the event bus. Network replies arrive there as events and update the two lists,
 * the paging state and whether the table or the "no rides" view is shown. Binding the last row
 * requests the next upcoming page. A cancellation event removes the ride and shows a result
 * dialog.
 */
package com.jalvator.laca.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvator.laca.App;
import com.jalvator.laca.R;
import com.jalvator.laca.activities.interfaces.TogglesDrawer;
import com.jalvator.laca.activities.main.dialogs.BookingResultDialogFragment;
import com.jalvator.laca.activities.viewholders.MyRideCellViewHolder;
import com.jalvator.laca.model.Reservation;
import com.jalvator.laca.networking.GetReservationsInProgress;
import com.jalvator.laca.networking.GetUpcomingReservations;
import com.jalvator.laca.networking.events.EventBus;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyRidesFragment extends Fragment {

    private RecyclerView table;
    private View noRidesView;

    /**
     * Both lists are owned by the fragment and read directly by the adapter, so every change is
     * followed by notifyDataSetChanged.
     */
    private List<Reservation> upcomingReservations = new ArrayList<>();
    private List<Reservation> reservationsInProgress = new ArrayList<>();
    /**
     * Each flag is true while its request is outstanding. The empty-state view is decided only
     * once both are false.
     */
    private boolean waitingForUpcoming = true;
    private boolean waitingForInProgress = true;
    /**
     * The next upcoming page to ask the server for, counting from 1.
     */
    private int upcomingPageIndex = 1;
    /**
     * Turns false once a page comes back empty, which stops further page requests from the
     * adapter.
     */
    private boolean mayBeMoreData = true;

    private Adapter adapter = new Adapter();

    /**
     * A single result dialog instance, reused for every cancellation shown by this fragment.
     */
    private BookingResultDialogFragment bookingResult = new BookingResultDialogFragment();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_rides, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        table = (RecyclerView) view.findViewById(R.id.table);
        table.setLayoutManager(new LinearLayoutManager(getActivity()));
        table.setAdapter(adapter);

        view.findViewById(R.id.side_menu_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof TogglesDrawer) {
                    ((TogglesDrawer) getActivity()).toggleDrawer();
                }
            }
        });

        noRidesView = view.findViewById(R.id.no_rides_holder);
        noRidesView.findViewById(R.id.make_a_reservation_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeReservationClicked();
            }
        });

    }

    /**
     * Opens the main screen to book a ride and finishes the hosting activity, so Back does not
     * return to this list.
     */
    @App.IBAction()
    private void makeReservationClicked() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.register(this);

        // Starts the upcoming list again from its first page, so each resume shows the rides as
        // the server has them now.
        upcomingReservations.clear();
        adapter.notifyDataSetChanged();
        upcomingPageIndex = 1;
        waitingForUpcoming = true;
        mayBeMoreData = true;
        // The two requests run independently, and their replies may arrive in either order.
        new GetUpcomingReservations(upcomingPageIndex).execute();
        new GetReservationsInProgress().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here means replies that arrive while paused are not delivered to this
        // fragment.
        EventBus.unregister(this);
    }

    @Subscribe
    public void on(NetworkingEvents.UpcomingReservationsSuccess message) {
        // Drops replies for pages already consumed. After page 1 is applied the index becomes 2,
        // so a duplicate or late page-1 reply is ignored instead of appending the same rides
        // twice.
        if (message.content.page >= upcomingPageIndex) {
            Reservation[] reservations = message.content.reservations;
            upcomingReservations.addAll(Arrays.asList(reservations));
            adapter.notifyDataSetChanged();

            // A non-empty page advances to the next page. An empty page marks the end of the data.
            if (reservations.length > 0) {
                upcomingPageIndex++;
            } else {
                mayBeMoreData = false;
            }
            waitingForUpcoming = false;
            updateNoRidesVisibility();
        }
    }

    @Subscribe
    public void on(NetworkingEvents.ReservationsInProgressSuccess message) {
        // The in-progress list is replaced as a whole on each reply, not appended.
        reservationsInProgress.clear();
        reservationsInProgress.addAll(Arrays.asList(message.content));
        adapter.notifyDataSetChanged();
        waitingForInProgress = false;
        updateNoRidesVisibility();
    }

    @Subscribe
    public void on(NetworkingEvents.CancelReservationSuccess message) {
        // Removes the first entry equal to the cancelled reservation from whichever list holds it.
        upcomingReservations.remove(message.content);
        reservationsInProgress.remove(message.content);
        adapter.notifyDataSetChanged();
        updateNoRidesVisibility();
        reservationCanceled(message.content);
    }

    private void updateNoRidesVisibility() {
        // noRidesView is null until onViewCreated has run, so early replies only update the lists.
        if (!waitingForInProgress && !waitingForUpcoming && noRidesView != null) {
            if (upcomingReservations.size() + reservationsInProgress.size() <= 0) {
                BaseDrawerActivity.showView(noRidesView);
                if (table != null) {
                    table.setVisibility(View.GONE);
                }
            } else if (noRidesView.getVisibility() == View.VISIBLE) {
                BaseDrawerActivity.hideView(noRidesView, new App.AnimationEndCallback() {
                    @Override
                    public void run() {
                        noRidesView.setVisibility(View.GONE);
                    }
                });
                if (table != null) {
                    table.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void reservationCanceled(Reservation reservation) {
        bookingResult.setDate(reservation.pickupTime);
        bookingResult.setType(BookingResultDialogFragment.CANCEL);
        bookingResult.show(getChildFragmentManager(), bookingResult.getClass().getName());
    }

    /**
     * Presents the two lists as one sequence.
     */
    class Adapter extends RecyclerView.Adapter<MyRideCellViewHolder> {

        @Override
        public MyRideCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_my_ride_element, parent, false);
            return new MyRideCellViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyRideCellViewHolder holder, int position) {
            Reservation r;
            // In-progress rides take positions 0 to size-1, and upcoming rides follow. With 2 in
            // progress and 3 upcoming, position 3 maps to upcoming index 1.
            if (position < reservationsInProgress.size()) {
                r = reservationsInProgress.get(position);
            } else {
                r = upcomingReservations.get(position - reservationsInProgress.size());
            }

            // Binding the final row acts as the trigger for endless scrolling. Setting
            // waitingForUpcoming first keeps repeated binds of that row from sending duplicate
            // requests for the same page.
            if ((position == reservationsInProgress.size() + upcomingReservations.size() - 1)
                    && (!waitingForUpcoming)
                    && (mayBeMoreData)) {
                waitingForUpcoming = true;
                new GetUpcomingReservations(upcomingPageIndex).execute();
            }

            holder.setReservation(r);
        }

        @Override
        public int getItemCount() {
            return reservationsInProgress.size() + upcomingReservations.size();
        }

    }

}
