/*
 * Runs an airline search on each edit of the search field and lists the results. Each search
 * records its text in searchText, and only the answer for the text still current replaces the
 * airlines array, which the adapter reads directly. Results arrive as AirlinesSuccess events,
 * received only between onResume and onPause. Tapping a row hands its airline to the delegate
 * reached through SelectFlightActivity.WEAK_INSTANCE and closes the activity.
 */
package com.jalvator.laca.activities.main;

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
import android.widget.TextView;

import com.jalvator.laca.App;
import com.jalvator.laca.R;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.Airline;
import com.jalvator.laca.networking.GetAirlines;
import com.jalvator.laca.networking.events.EventBus;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.squareup.otto.Subscribe;

/**
 * Searches airlines by name or code as the user types and lists them as "name (code)"; the one
 * picked goes to SelectFlightActivity, the delegate, and the screen closes.
 */
public class LookupAirlineFragment extends Fragment {

    /**
     * Not passed in: the fragment takes it from SelectFlightActivity's weak reference when a row
     * is tapped.
     */
    public interface Delegate {
        void airlineSelected(Airline airline);
    }

    /**
     * The text the listed airlines are for; answers to requests for any other text are dropped.
     */
    private String searchText = "";
    /**
     * Never null: it starts and is cleared as an empty array, so getItemCount can read its length
     * at once.
     */
    private Airline[] airlines = new Airline[0];

    private RecyclerView table;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lookup_airline, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        table = (RecyclerView) view.findViewById(R.id.table);
        table.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter reads the airlines field on each bind, so swapping the array and notifying
        // is a full refresh.
        table.setAdapter(new AirlinesAdapter());

        EditText searchField = (EditText) view.findViewById(R.id.search_field);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // One request per edit; older ones are not cancelled, only their answers ignored.
                search(s.toString());
            }
        });
        App.showSoftKeyboardBySimulatingTouchEvent(searchField);

        CustomizerPipe.customize(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Results posted while paused are not delivered, and the list stays as it was.
        EventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    /**
     * An empty text clears the list; any other is asked for, and an answer for an older text,
     * which may come last, is dropped.
     */
    private void search(final String text) {
        // Set before any request, so that an older request's answer sees a different text and is
        // dropped.
        searchText = text;
        // Whitespace-only text counts as empty: no request is sent.
        if (text.trim().length() == 0) {
            airlines = new Airline[0];
            table.getAdapter().notifyDataSetChanged();
        } else {
            new GetAirlines(text) {
                @Override
                public void success(String response) {
                    // e.g. typing "de" then "del": if the "de" answer arrives last, searchText is
                    // "del", so it stops here.
                    if (text.equals(searchText)) super.success(response);
                }
            }.execute();
        }
    }

    private void airlineSelected(Airline airline) {
        // The weak reference may be cleared; the pick is then not reported, but the screen still
        // closes.
        Delegate delegate = SelectFlightActivity.WEAK_INSTANCE.get();
        if (delegate != null) delegate.airlineSelected(airline);
        getActivity().finish();
    }

    @Subscribe
    public void on(NetworkingEvents.AirlinesSuccess message) {
        airlines = message.content;
        table.getAdapter().notifyDataSetChanged();
    }

    private class AirlineViewHolder extends RecyclerView.ViewHolder {
        private Airline airline;

        public AirlineViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field at tap time, so a recycled holder reports the airline last
                    // bound to it.
                    airlineSelected(airline);
                }
            });
        }
    }

    private class AirlinesAdapter extends RecyclerView.Adapter<AirlineViewHolder> {

        @Override
        public AirlineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // This built-in layout's root is a TextView, which the cast in onBindViewHolder relies
            // on.
            return new AirlineViewHolder(getActivity().getLayoutInflater()
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(AirlineViewHolder holder, int position) {
            // Stored on the holder so its click listener reports this row's airline.
            holder.airline = airlines[position];
            ((TextView) holder.itemView).setText(getString(R.string.lookup_airline_row,
                    holder.airline.name, holder.airline.iata));
        }

        @Override
        public int getItemCount() {
            return airlines.length;
        }
    }
}
