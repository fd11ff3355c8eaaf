/*
 * Shows a wrap-content dialog listing the flights passed in through init. The inner Adapter keeps
 * no copy of the list and reads the flights field on every call. Calling notifyDataSetChanged
 * after init, after view creation and on every resume is what brings the rows up to date. Each
 * ViewHolderImpl stores the flight it was last bound to, so its click listener, set once in the
 * constructor, reports the row's current flight. Row decoration depends on position: the first row
 * hides its top padding and the last row hides its separator.
 */
package com.jalvator.laca.activities.main.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvator.laca.R;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.Airport;
import com.jalvator.laca.model.ScheduledFlight;
import com.jalvator.laca.views.NoTitleDialogFragment;

import java.text.SimpleDateFormat;
import java.util.List;

import org.solovyev.android.views.llm.LinearLayoutManager;

/**
 * Lists scheduled flights so the user can pick one. Tapping a row's arrival text reports that
 * flight to the delegate and closes the dialog. The adapter reads flights directly, and shows no rows
 * until init has run, as in a dialog the framework recreated.
 */
public class ConfirmFlightDetailsDialogFragment extends NoTitleDialogFragment {

    /**
     * Created together with the fragment, so init can notify it before the view and its
     * RecyclerView exist.
     */
    private Adapter adapter = new Adapter();

    private RecyclerView table;

    private Airport airport;
    private List<ScheduledFlight> flights;

    private Delegate delegate;

    public ConfirmFlightDetailsDialogFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_confirm_flight_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        table = (RecyclerView)view.findViewById(R.id.table);
        table.setLayoutManager(new LinearLayoutManager(getActivity()));
        table.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        CustomizerPipe.customize(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean useWrapContent() {
        return true;
    }

    /**
     * May be called before or after the view exists. The list reference is stored, not copied, so
     * later changes to that list appear after the next notify.
     */
    public void init(Delegate delegate, Airport airport, List<ScheduledFlight> flights) {
        this.delegate = delegate;
        this.airport = airport;
        this.flights = flights;
        adapter.notifyDataSetChanged();
    }

    class Adapter extends RecyclerView.Adapter<ViewHolderImpl> {

        @Override
        public ViewHolderImpl onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_confirm_flight_details_element, parent, false);

            return new ViewHolderImpl(v);
        }

        @Override
        public void onBindViewHolder(ViewHolderImpl holder, int position) {
            // Only reached for positions below getItemCount, which is 0 while flights is null, so
            // flights is non-null here.
            holder.bind(flights.get(position));
            holder.setFirst(position == 0);
            // With a single flight, position 0 is both first and last, so that row shows neither
            // top padding nor separator.
            holder.setLast(position == (flights.size() - 1));
        }

        @Override
        public int getItemCount() {
            return flights == null ? 0 : flights.size();
        }
    }

    class ViewHolderImpl extends RecyclerView.ViewHolder {

        private ScheduledFlight flight;

        private TextView airlineName;
        private TextView flightInfo;
        private TextView arrivalInfo;

        private View separator;
        private View topPadding;

        public ViewHolderImpl(View itemView) {
            super(itemView);

            airlineName = (TextView)itemView.findViewById(R.id.airline_name);
            flightInfo = (TextView)itemView.findViewById(R.id.flight_info);
            arrivalInfo = (TextView)itemView.findViewById(R.id.arrival_info);
            topPadding = itemView.findViewById(R.id.top_padding);
            separator = itemView.findViewById(R.id.separator);

            // The listener reads the flight field when clicked, so a recycled holder reports the
            // flight it is bound to now. delegate must be non-null, which holds when init was
            // given one.
            arrivalInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.flightSelected(flight);
                    ConfirmFlightDetailsDialogFragment.this.dismiss();
                }
            });
        }

        public void bind(ScheduledFlight flight) {
            this.flight = flight;

            airlineName.setText(flight.airlineName);

            // The flight_info string takes its three format arguments in this order: number,
            // departure code, arrival code.
            flightInfo.setText(getString(R.string.confirm_flight_details_flight_info,
                    flight.flightNumber,
                    flight.departureAirportCode,
                    flight.arrivalAirportCode));

            // Shows a 12-hour time with an AM/PM marker in the default locale, e.g. 14:05 becomes
            // "2:05 PM". arrivalTime must be a Date or a Number for format to accept it.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            arrivalInfo.setText(getString(R.string.confirm_flight_details_arriving) + " " + sdf.format(flight.arrivalTime));
        }

        public void setLast(boolean last) {
            if (last) {
                separator.setVisibility(View.INVISIBLE);
            } else {
                separator.setVisibility(View.VISIBLE);
            }
        }

        /**
         * GONE takes away the padding's space on the top row, while setLast uses INVISIBLE, so the
         * separator keeps its height.
         */
        public void setFirst(boolean first) {
            if (first) {
                topPadding.setVisibility(View.GONE);
            } else {
                topPadding.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives the flight the user picked; the dialog dismisses itself right after this call.
     */
    public interface Delegate {
        public void flightSelected(ScheduledFlight flight);
    }
}
