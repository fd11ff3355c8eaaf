/*
 * Shows the stops of a route as a numbered RecyclerView list that the user can add to, edit and
 * delete from. Adding, or choosing edit in the per-row options dialog, opens the location picker
 * in Stop mode with this fragment registered as its delegate. The picked address comes back
 * through addressSelected, which appends it or replaces the stop at indexForEdit. Every change,
 * whether picked or deleted, is sent to the Delegate as a new array, and the table is refreshed.
 * The stop list survives recreation through the saved state, and the dialog finds this fragment
 * again as its parent.
 */
package com.jalvator.laca.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvator.laca.R;
import com.jalvator.laca.activities.main.SelectLocationActivity;
import com.jalvator.laca.activities.main.SelectLocationFragment;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.Address;
import com.jalvator.laca.model.Airport;
import com.jalvator.laca.model.ScheduledFlight;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This Fragment will show a list of stops and apply the project's
 * customization rules to its look and feel.
 */

public class ManageStopsFragment extends Fragment implements SelectLocationFragment.Delegate {

    /**
     * Must be set through setStops before the view is created, or restored from the saved state;
     * the adapter reads it directly.
     */
    private ArrayList<Address> stops;
    /**
     * Receives the full updated list after each change and may be null; the hosting activity sets
     * it again after recreation.
     */
    private Delegate delegate;

    private RecyclerView stopsTable;

    /**
     * -1 means the next picked address is appended; any other value is the 0-based row that it
     * replaces. The edit action sets it, and addAddress resets it.
     */
    private int indexForEdit = -1;
    /**
     * Initial search text for the next location pick only; selectAddress clears it after use, so a
     * later add starts with an empty search.
     */
    private String selectAddressQuery = "";

    public void setStops(final Address[] stops) {
        // Copied into a new ArrayList because the fixed-size Arrays.asList view cannot grow or
        // shrink, and so that later edits leave the caller's array alone.
        this.stops = new ArrayList<>();
        this.stops.addAll(Arrays.asList(stops));
    }

    public void setDelegate(final Delegate delegate) {
        this.delegate = delegate;
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_stops, container, false);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // Recreated by the framework, e.g. on rotation, without setStops.
            stops = (ArrayList<Address>) savedInstanceState.getSerializable(ManageStopsActivity.STOPS_ADDRESS_ARRAY_KEY);
        }

        stopsTable = (RecyclerView) view.findViewById(R.id.stops_table);

        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                // Back goes through the host activity's own back handling.
                ManageStopsFragment.this.getActivity().onBackPressed();
            }
        });

        view.findViewById(R.id.add_stop).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                addAddress();
            }
        });

        stopsTable.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter reads the stops field directly, so it has to be non-null by now.
        stopsTable.setAdapter(new StopsAdapter());

        CustomizerPipe.customize(this);
    }

    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // ArrayList is Serializable, so the whole list is stored under the same key the activity
        // uses for its intent extra.
        outState.putSerializable(ManageStopsActivity.STOPS_ADDRESS_ARRAY_KEY, stops);
    }

    private void addAddress() {
        indexForEdit = -1;
        selectAddress();
    }

    private void selectAddress() {
        final Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
        // Registered before the picker starts so that its result comes back to this fragment; the
        // weak reference does not keep the fragment alive.
        SelectLocationActivity.delegateWeakRef = new WeakReference<SelectLocationFragment.Delegate>(this);
        // The mode is sent as the enum's name; addressSelected acts only on Stop.
        intent.putExtra(SelectLocationActivity.MODE_KEY, SelectLocationFragment.SelectLocationMode.Stop.toString());
        intent.putExtra(SelectLocationActivity.INITIAL_SEARCH_KEY, selectAddressQuery);
        selectAddressQuery = "";
        startActivity(intent);
    }

    ///////////////////////////////////////////////////////////////////////////
    // SelectLocationFragment.Delegate
    ///////////////////////////////////////////////////////////////////////////

    @Override public void airportSelected(SelectLocationFragment.SelectLocationMode mode, Airport airport, ScheduledFlight scheduledFlight) {
        // do nothing
    }

    @Override public void addressSelected(final SelectLocationFragment.SelectLocationMode mode, Address address) {
        if (mode == SelectLocationFragment.SelectLocationMode.Stop) {

            if (indexForEdit != -1) {
                // An edit replaces the old stop in its place in the route.
                stops.set(indexForEdit, address);
            } else {
                stops.add(address);
            }

            // The array is sized to the list, so the delegate gets exactly the current stops, in
            // order.
            final Address[] updatedStops = stops.toArray(new Address[stops.size()]);
            // As in delete, the delegate is told only when one is set; the table is refreshed
            // either way.
            if (delegate != null) {
                delegate.onStopsChanged(updatedStops);
            }
            stopsTable.getAdapter().notifyDataSetChanged();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // "More Options" Dialog
    ///////////////////////////////////////////////////////////////////////////

    private void onMoreOptions(final int order) {
        // order is the 1-based number shown on the row, so the third row (order 3) edits index 2.
        setupActions(order - 1);
    }

    private void setupActions(final int index) {
        final ActionsDialogFragment dialogFragment = new ActionsDialogFragment();
        dialogFragment.setOuter(this);
        dialogFragment.setIndex(index);
        // Shown with the child fragment manager, so after recreation getParentFragment returns
        // this fragment.
        dialogFragment.show(getChildFragmentManager(), dialogFragment.getClass().getName());
    }

    public static class ActionsDialogFragment extends DialogFragment {

        /**
         * Weak, so an open dialog does not keep the list fragment alive.
         */
        private WeakReference<ManageStopsFragment> outerWeakRef;
        private int index;

        public void setOuter(final ManageStopsFragment outer) {
            this.outerWeakRef = new WeakReference<>(outer);
        }

        public void setIndex(final int index) {
            this.index = index;
        }

        @Override public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saved because onCreateDialog reads it back when the framework recreates the dialog.
            outState.putInt("index", index);
        }

        @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (outerWeakRef == null) {
                // Recreated by the framework, e.g. on rotation, without setOuter and setIndex: the
                // outer fragment is the parent, and the index was saved.
                setOuter((ManageStopsFragment) getParentFragment());
                setIndex(savedInstanceState.getInt("index"));
            }

            // The order sets the which values: 0 edits, 1 deletes, 2 (cancel) falls to default.
            final String[] items = {
                    getString(R.string.manage_stops_edit),
                    getString(R.string.manage_stops_delete),
                    getString(R.string.manage_stops_cancel)
            };

            return new AlertDialog.Builder(outerWeakRef.get().getActivity())
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {

                            final ManageStopsFragment outer = outerWeakRef.get();

                            switch (which) {

                                case 0: {

                                    // Storing the index makes the next addressSelected replace
                                    // this stop rather than append one.
                                    outer.indexForEdit = index;
                                    outer.selectAddressQuery = outer.stops.get(index).street;

                                    // A stop with no street opens the picker with an empty search
                                    // instead of a null extra.
                                    if (outer.selectAddressQuery == null) {
                                        outer.selectAddressQuery = "";
                                    }

                                    outer.selectAddress();

                                    break;
                                }

                                case 1: {
                                    // The stop is always removed and the table refreshed; the
                                    // delegate is updated only when one is set.
                                    outer.stops.remove(index);
                                    if (null != outer.delegate) {

                                        outer.delegate.onStopsChanged(outer.stops.toArray(new Address[outer.stops.size()]));
                                    }
                                    outer.stopsTable.getAdapter().notifyDataSetChanged();
                                    break;
                                }

                                default: {
                                    break;
                                }
                            }

                            // Runs after every choice, including cancel.
                            dismiss();
                        }
                    })
                    .setCancelable(true)
                    .create();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // RecyclerView.Adapter.ViewHolder
    ///////////////////////////////////////////////////////////////////////////

    private class StopsViewHolder extends RecyclerView.ViewHolder {

        private View iconView;
        private TextView titleLabel;
        private TextView subtitleLabel;
        private TextView orderLabel;
        private View separatorView;

        /**
         * Set on every bind; the options listener reads it at click time, so a recycled holder
         * reports the row it shows now.
         */
        private int order = 1;

        public StopsViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.icon);
            titleLabel = (TextView) itemView.findViewById(R.id.title);
            subtitleLabel = (TextView) itemView.findViewById(R.id.subtitle);
            orderLabel = (TextView) itemView.findViewById(R.id.order_label);
            separatorView = itemView.findViewById(R.id.separator);

            itemView.findViewById(R.id.more_options).setOnClickListener(
                    new View.OnClickListener() {
                        @Override public void onClick(final View v) {
                            // Passes the 1-based order; onMoreOptions converts it to a list index.
                            onMoreOptions(order);
                        }
                    }
            );
        }

        public void setTitle(final String title) {
            titleLabel.setText(title);
        }

        public void setSubtitle(final String subtitle) {
            subtitleLabel.setText(subtitle);
        }

        public void setOrder(final int order) {
            this.order = order;
            orderLabel.setText(String.valueOf(order));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // RecyclerView.Adapter
    ///////////////////////////////////////////////////////////////////////////

    private class StopsAdapter extends RecyclerView.Adapter<StopsViewHolder> {

        @Override public StopsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = getActivity().getLayoutInflater().inflate(
                    R.layout.layout_stop_element,
                    parent,
                    false
            );
            // Customization is applied once per inflated row, not on each bind.
            CustomizerPipe.customize(view);
            return new StopsViewHolder(view);
        }

        @Override public void onBindViewHolder(StopsViewHolder holder, int position) {
            final Address stop = stops.get(position);
            // Titles are numbered from 1: position 0 shows as stop 1.
            holder.setTitle(getString(R.string.manage_stops_stop_n, String.valueOf(position + 1)));
            holder.setSubtitle(stop.street);
            holder.setOrder(position + 1);
        }

        @Override public int getItemCount() {
            // Follows stops, so the table changes only after notifyDataSetChanged once the list is
            // updated.
            return stops.size();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Delegate
    ///////////////////////////////////////////////////////////////////////////

    public interface Delegate {
        /**
         * Gets a new array on each add, edit or delete.
         */
        void onStopsChanged(final Address[] stops);
    }
}
