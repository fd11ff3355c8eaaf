/*
 * Keeps three result arrays (stored addresses, airports, places) that EventBus success events
 * fill, and showResults merges them into items, which the RecyclerView adapter reads directly.
 * Each edit of the search field calls search, which records the text, may start GetAirports and
 * GetGooglePlaces requests and redraws at once. The handlers are registered only between onResume
 * and onPause. A tapped row is dispatched by its runtime type. setMode, setInitialSearchText and
 * setDelegate must be called before the view is created, because onViewCreated reads the initial
 * text and the first search reads the mode.
 */
package com.jalvator.laca.activities.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalvator.laca.App;
import com.jalvator.laca.R;
import com.jalvator.laca.activities.main.viewwrappers.BaseViewWrapper;
import com.jalvator.laca.activities.main.viewwrappers.StoredAddressViewWrapper;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.Address;
import com.jalvator.laca.model.Airport;
import com.jalvator.laca.model.ScheduledFlight;
import com.jalvator.laca.model.StoredAddress;
import com.jalvator.laca.networking.GetAirports;
import com.jalvator.laca.networking.GetStoredAddresses;
import com.jalvator.laca.networking.events.EventBus;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.networking.nonapi.GetGooglePlaceDetails;
import com.jalvator.laca.networking.nonapi.GetGooglePlaces;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Searches as the user types and lists, in this order, the stored addresses whose name or street
 * holds the text, the matching airports (Pickup and Dropoff only) and Google's place predictions.
 * A stored address goes to the delegate as it is, a prediction after its place details have
 * arrived, and the screen then closes; an airport opens SelectFlightActivity, and the screen
 * closes when that one reports RESULT_OK.
 */
public class SelectLocationFragment extends Fragment {

    /**
     * Only Pickup and Dropoff also search airports; the other two modes list stored addresses and
     * places.
     */
    public enum SelectLocationMode {
        Pickup,
        Dropoff,
        Stop,
        StoredAddress;

        /**
         * A null name gives null. Any other string goes to valueOf, which throws
         * IllegalArgumentException unless it is exactly a constant's name, such as "Pickup".
         */
        public static SelectLocationMode fromString(String mode) {
            return mode != null ? valueOf(mode) : null;
        }
    }

    /**
     * Called just before the hosting activity finishes, with the mode this fragment was given.
     */
    public interface Delegate {
        void airportSelected(SelectLocationMode mode, Airport airport, ScheduledFlight flight);

        /**
         * Receives either a tapped StoredAddress as it is or the Address from a place-details
         * answer.
         */
        void addressSelected(SelectLocationMode mode, Address address);
    }

    /**
     * Sent with startActivityForResult and checked again in onActivityResult, so only the flight
     * screen's result can close this one.
     */
    private static final int SELECT_FLIGHT_REQUEST = 1;

    /**
     * May be null if setMode was never called; search then treats it as neither Pickup nor
     * Dropoff.
     */
    private SelectLocationMode mode;
    private String initialSearchText;
    private Delegate delegate;

    /**
     * The text the shown results are for; answers to requests for any other text are dropped.
     */
    private String searchText = "";

    /**
     * The three arrays start empty so showResults can iterate them before any answer has arrived.
     */
    private StoredAddress[] storedAddresses = new StoredAddress[0];
    private Airport[] airports = new Airport[0];
    private Address[] places = new Address[0];
    /**
     * What the table shows: the filtered stored addresses, then airports, then places.
     */
    private List<Object> items = new ArrayList<>();

    /**
     * Set in onViewCreated before the first search, because showResults notifies its adapter.
     */
    private RecyclerView table;

    public void setMode(SelectLocationMode mode) {
        this.mode = mode;
    }

    public void setInitialSearchText(String initialSearchText) {
        this.initialSearchText = initialSearchText;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_location, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is handed to the activity, so it behaves like the system back key.
                getActivity().onBackPressed();
            }
        });

        table = (RecyclerView) view.findViewById(R.id.table);
        table.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter has no copy of its own; it reads items, so it needs notifyDataSetChanged
        // after every rebuild.
        table.setAdapter(new LocationsAdapter());

        EditText searchField = (EditText) view.findViewById(R.id.search_field);
        // A null initial text is shown as an empty field.
        searchField.setText(initialSearchText != null ? initialSearchText : "");
        // Puts the cursor after the initial text so typing continues it.
        searchField.setSelection(searchField.getText().length());
        // The listener is attached after setText, so the initial text does not trigger a search
        // here.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, including deletions, starts a new search for the whole current
                // text.
                search(s.toString());
            }
        });
        App.showSoftKeyboardBySimulatingTouchEvent(searchField);

        // Loaded once; every search filters them here.
        new GetStoredAddresses().execute();
        // Runs the first search for the initial text explicitly, because the watcher missed it.
        search(searchField.getText().toString());

        CustomizerPipe.customize(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Answers that arrive while the fragment is paused are not delivered to these handlers.
        EventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK closes this screen; if the flight screen is cancelled, the list stays
        // open for another choice.
        if (requestCode == SELECT_FLIGHT_REQUEST && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    /**
     * Stored addresses are filtered at once; airports and places are asked for, unless the text is
     * empty, and the old ones stay listed until the answers arrive. The requests run in parallel,
     * so an answer for a text that is no longer the search text is dropped.
     */
    private void search(final String text) {
        // Set before the requests start, so each success override compares its own text with the
        // latest one.
        searchText = text;
        // Whitespace-only text counts as empty. For example, "  " clears airports and places, and
        // the trimmed filter "" then matches every stored address whose name or street is not
        // null.
        if (text.trim().length() == 0) {
            airports = new Airport[0];
            places = new Address[0];
        } else {
            // For Stop and StoredAddress no airport request is made, so airports keeps whatever it
            // last held.
            if (mode == SelectLocationMode.Pickup || mode == SelectLocationMode.Dropoff) {
                new GetAirports(text) {
                    @Override
                    public void success(String response) {
                        // Example: the user types "ai", then "air". If the answer for "ai" arrives
                        // while searchText is "air", it is not passed on to super.success.
                        if (text.equals(searchText)) super.success(response);
                    }
                }.execute();
            }
            new GetGooglePlaces(text) {
                @Override
                public void success(String response) {
                    if (text.equals(searchText)) super.success(response);
                }
            }.execute();
        }
        // Redraws immediately, so stored-address filtering follows each keystroke without waiting
        // for the network.
        showResults();
    }

    private void showResults() {
        items.clear();
        // The match is case-insensitive. For example, "ho" becomes "ho", and a stored address
        // named "Home" matches.
        String text = searchText.trim().toLowerCase();
        for (StoredAddress address : storedAddresses) {
            if ((address.name != null && address.name.toLowerCase().contains(text))
                    || (address.street != null && address.street.toLowerCase().contains(text))) {
                items.add(address);
            }
        }
        // Airports and places are added in full, not filtered here, after the stored addresses and
        // in the order received.
        items.addAll(Arrays.asList(airports));
        items.addAll(Arrays.asList(places));
        table.getAdapter().notifyDataSetChanged();
    }

    private void itemSelected(Object item) {
        // Anything that is neither a StoredAddress nor an Airport is cast to Address and treated
        // as a place prediction.
        if (item instanceof StoredAddress) {
            if (delegate != null) delegate.addressSelected(mode, (StoredAddress) item);
            // The delegate is called first, then the activity closes.
            getActivity().finish();
        } else if (item instanceof Airport) {
            Intent intent = new Intent(getActivity(), SelectFlightActivity.class);
            // The airport travels to SelectFlightActivity as its JSON text.
            intent.putExtra(SelectFlightActivity.AIRPORT_JSON_KEY, ((Airport) item).getData().toString());
            // toString gives the constant's name, which fromString turns back into the mode.
            intent.putExtra(SelectFlightActivity.MODE_KEY, mode.toString());
            startActivityForResult(intent, SELECT_FLIGHT_REQUEST);
        } else {
            // The answer arrives as GooglePlaceDetailsSuccess.
            new GetGooglePlaceDetails(((Address) item).id).execute();
        }
    }

    @Subscribe
    public void on(NetworkingEvents.StoredAddressesSuccess message) {
        // Replaces the cached list and applies the current search text to it.
        storedAddresses = message.content;
        showResults();
    }

    @Subscribe
    public void on(NetworkingEvents.AirportsSuccess message) {
        // Only answers for the current text reach this point, because the guard in search drops
        // the rest.
        airports = message.content;
        showResults();
    }

    @Subscribe
    public void on(NetworkingEvents.GooglePlacesSuccess message) {
        places = message.content;
        showResults();
    }

    @Subscribe
    public void on(NetworkingEvents.GooglePlaceDetailsSuccess message) {
        // The place details are handed on as the selected address, and the screen closes as it
        // does for a stored address.
        if (delegate != null) delegate.addressSelected(mode, message.content);
        getActivity().finish();
    }

    /**
     * An airport or place row: the row icon, a title and a subtitle.
     */
    private static class PlaceViewWrapper extends BaseViewWrapper {
        /**
         * Set through wrap in LocationViewHolder's constructor, before show is ever called.
         */
        private ViewWrap viewWrap;

        @Override
        protected void addOnWrapView(ViewWrap viewWrap) {
            this.viewWrap = viewWrap;
        }

        public void show(String title, String subtitle, boolean isLast) {
            viewWrap.getTitle().setText(title);
            viewWrap.getSubtitle().setText(subtitle);
            // INVISIBLE keeps the separator's space, so the last row keeps the same height as the
            // others.
            viewWrap.getSeparator().setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * One holder is reused for many positions; item is replaced on each bind, so a click reports
     * the row's current item.
     */
    private class LocationViewHolder extends RecyclerView.ViewHolder {
        private final BaseViewWrapper wrapper;
        private Object item;

        public LocationViewHolder(View itemView, BaseViewWrapper wrapper) {
            super(itemView);
            this.wrapper = wrapper;
            wrapper.wrap(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemSelected(item);
                }
            });
        }
    }

    private class LocationsAdapter extends RecyclerView.Adapter<LocationViewHolder> {
        /**
         * Two view types keep a recycled holder's wrapper matched to its row; airports and places
         * share PLACE_ROW and PlaceViewWrapper.
         */
        private static final int STORED_ADDRESS_ROW = 0;
        private static final int PLACE_ROW = 1;

        @Override
        public int getItemViewType(int position) {
            return items.get(position) instanceof StoredAddress ? STORED_ADDRESS_ROW : PLACE_ROW;
        }

        @Override
        public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both row kinds use the same layout and differ only in the wrapper that fills it.
            View view = getActivity().getLayoutInflater().inflate(R.layout.layout_select_location_row, parent, false);
            CustomizerPipe.customize(view);
            return new LocationViewHolder(view, viewType == STORED_ADDRESS_ROW
                    ? new StoredAddressViewWrapper() : new PlaceViewWrapper());
        }

        @Override
        public void onBindViewHolder(LocationViewHolder holder, int position) {
            Object item = items.get(position);
            // Example: with 3 items, only position 2 is last and has its separator hidden.
            boolean isLast = position == items.size() - 1;
            holder.item = item;
            if (item instanceof StoredAddress) {
                StoredAddressViewWrapper wrapper = (StoredAddressViewWrapper) holder.wrapper;
                wrapper.setAddress((StoredAddress) item);
                wrapper.setLast(isLast);
            } else if (item instanceof Airport) {
                Airport airport = (Airport) item;
                ((PlaceViewWrapper) holder.wrapper).show(airport.name, airport.iata + ", " + airport.city, isLast);
            } else {
                // A prediction's description names the place, e.g. "Empire State Building, 350 5th
                // Avenue, New York, NY, US".
                Address place = (Address) item;
                ((PlaceViewWrapper) holder.wrapper).show(place.street, place.getData().optString("description"), isLast);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
