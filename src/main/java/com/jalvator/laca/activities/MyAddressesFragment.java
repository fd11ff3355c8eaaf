/*
 * Shows the user's stored addresses in a list and lets them add, edit or delete one through
 * network requests whose results come back as event-bus messages. After the view is laid out, it
 * builds the bottom sheet for choosing an address type and requests the list. Each add, edit or
 * delete success asks for the list again, and the list success replaces the in-memory list and
 * redraws the table. Adding runs from the sheet to a chosen type and then to
 * SelectLocationActivity, which calls back addressSelected. Editing runs from a row's menu to the
 * action dialog and then to the same activity. The field indexForEdit carries the row being edited
 * between these steps, and -1 marks a new address.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvator.laca.R;
import com.jalvator.laca.activities.interfaces.TogglesDrawer;
import com.jalvator.laca.activities.main.SelectLocationActivity;
import com.jalvator.laca.activities.main.SelectLocationFragment;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.Address;
import com.jalvator.laca.model.Airport;
import com.jalvator.laca.model.ScheduledFlight;
import com.jalvator.laca.model.StoredAddress;
import com.jalvator.laca.networking.AddStoredAddress;
import com.jalvator.laca.networking.DeleteStoredAddress;
import com.jalvator.laca.networking.EditStoredAddress;
import com.jalvator.laca.networking.GetStoredAddresses;
import com.jalvator.laca.networking.events.EventBus;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyAddressesFragment extends Fragment implements SelectLocationFragment.Delegate {
    /**
     * Backing list for the adapter, replaced as a whole on each list success; row positions index
     * straight into it.
     */
    private ArrayList<StoredAddress> addresses = new ArrayList<>();
    /**
     * Position in addresses of the row being edited or deleted; any negative value makes
     * addressSelected add a new address instead of editing one.
     */
    private int indexForEdit = -1;

    private RecyclerView table;
    /**
     * Text put into the location search when the picker opens; selectAddress sends it once and
     * then resets it, so a later add starts with an empty search.
     */
    private String selectAddressQuery = "";
    /**
     * Type sent with a new address: "home", "work" or "other", set by the sheet's three handlers.
     */
    private String addressType = "";

    /**
     * Created only in the posted runnable below, so it stays null until after the first layout
     * pass, and addAddress depends on that having run.
     */
    private SelectStoredAddressTypeViewHolder selectStoredAddressTypeViewHolder;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_addresses, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.side_menu_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof TogglesDrawer) {
                    ((TogglesDrawer)getActivity()).toggleDrawer();
                }
            }
        });

        view.findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAddress();
            }
        });

        table = view.findViewById(R.id.table);
        table.setLayoutManager(new LinearLayoutManager(getActivity()));
        table.setAdapter(new MyAddressesAdapter());

        // Posting defers this setup until after layout, because the holder reads the sheet's Y
        // position and height to park it off-screen.
        view.post(new Runnable() {
            @Override
            public void run() {
                selectStoredAddressTypeViewHolder = new SelectStoredAddressTypeViewHolder(view.findViewById(R.id.select_address_type_holder), view.findViewById(R.id.screen_dimer));
                // Moves the sheet below its resting position and hides the dimmer without
                // animation, so the screen opens with the sheet hidden.
                selectStoredAddressTypeViewHolder.hide(false);

                // Not in onViewCreated, which runs inside the activity's setContentView: the
                // progress bar added then would lie under the content set after it.
                ((BaseDrawerActivity)getActivity()).showProgressBar();
                // The reply arrives as a StoredAddressesSuccess event, which this fragment handles
                // only while registered between onResume and onPause.
                new GetStoredAddresses().execute();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so network events delivered while the fragment is
        // paused are not handled here.
        EventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    /**
     * Each of the three type handlers resets indexForEdit to -1, so the picker's result is added
     * as a new address instead of editing whichever row was tapped last.
     */
    private void onHomeSelected() {
        addressType = "home";
        indexForEdit = -1;
        selectAddress();
    }

    private void onWorkSelected() {
        addressType = "work";
        indexForEdit = -1;
        selectAddress();
    }

    private void onFavouriteSelected() {
        addressType = "other";
        indexForEdit = -1;
        selectAddress();
    }

    /**
     * Ignored; only address results are acted on in this fragment.
     */
    @Override
    public void airportSelected(SelectLocationFragment.SelectLocationMode mode, Airport airport, ScheduledFlight flight) {

    }

    @Override
    public void addressSelected(SelectLocationFragment.SelectLocationMode mode, Address address) {
        // Results from other modes are ignored. A negative indexForEdit adds the address with the
        // chosen addressType. Otherwise the stored address at that position is sent together with
        // the newly picked location as an edit.
        if (mode == SelectLocationFragment.SelectLocationMode.StoredAddress) {
            if (indexForEdit < 0) {
                ((BaseDrawerActivity) getActivity()).showProgressBar();
                new AddStoredAddress(addressType, address).execute();
            } else {
                ((BaseDrawerActivity) getActivity()).showProgressBar();
                new EditStoredAddress(addresses.get(indexForEdit), address).execute();
            }
        }
    }

    //region networking
    @Subscribe
    public void on(NetworkingEvents.StoredAddressesSuccess message) {
        ((BaseDrawerActivity)getActivity()).hideProgressBar();
        // The progress bar shown for the first load, an add, an edit or a delete is hidden only
        // here, because those successes just request a new list. The list is cleared and refilled
        // from the response rather than merged, so it mirrors what the server returned.
        addresses.clear();
        addresses.addAll(Arrays.asList(message.content));

        table.getAdapter().notifyDataSetChanged();
    }

    @Subscribe
    public void on(NetworkingEvents.AddStoredAddressSuccess message) {
        // Each change reloads the whole list instead of patching it locally, and the progress bar
        // stays up until that reload succeeds.
        new GetStoredAddresses().execute();
    }

    @Subscribe
    public void on(NetworkingEvents.EditStoredAddressSuccess message) {
        new GetStoredAddresses().execute();
    }

    @Subscribe
    public void on(NetworkingEvents.DeleteStoredAddressSuccess message) {
        new GetStoredAddresses().execute();
    }
    //endregion

    //region select address
    private void addAddress() {
        // Passes the current list so the sheet can grey out the home and work types when an
        // address of that type already exists.
        selectStoredAddressTypeViewHolder.show(addresses);
    }

    private void selectAddress() {
        // Hides the sheet before leaving. When reached from the action dialog the sheet is already
        // hidden, and sliding it to the same hidden place has no visible effect.
        selectStoredAddressTypeViewHolder.hide(true);

        Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
        // The picker reaches this fragment through a static weak reference rather than the intent,
        // and calls addressSelected on it. Because the reference is weak, it does not keep the
        // fragment alive.
        SelectLocationActivity.delegateWeakRef = new WeakReference<SelectLocationFragment.Delegate>(this);
        intent.putExtra(SelectLocationActivity.MODE_KEY, SelectLocationFragment.SelectLocationMode.StoredAddress.toString());
        intent.putExtra(SelectLocationActivity.INITIAL_SEARCH_KEY, selectAddressQuery);

        // Reset right after being put in the intent, so the prefilled query applies to this one
        // launch only.
        selectAddressQuery = "";
        startActivity(intent);
    }
    //endregion

    //region edit, delete section
    private void setupActions(final int index) {
        // Shown with the child fragment manager, so after recreation getParentFragment returns
        // this fragment, which onCreateDialog relies on.
        ActionsDialogFragment dialogFragment = new ActionsDialogFragment();
        dialogFragment.setOuter(this);
        dialogFragment.setIndex(index);
        dialogFragment.show(getChildFragmentManager(), dialogFragment.getClass().getName());
    }

    /**
     * Dialog that offers edit, delete and cancel for one row. The outer fragment is held weakly
     * and must be set through setOuter before show, or it is recovered from the parent after
     * recreation.
     */
    public static class ActionsDialogFragment extends DialogFragment {
        private int index;
        private WeakReference<MyAddressesFragment> outerWeakRef;

        public void setOuter(MyAddressesFragment outer) {
            outerWeakRef = new WeakReference<MyAddressesFragment>(outer);
        }

        public void setIndex(int index) {
            this.index = index;
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saved so a recreated dialog knows its row; the outer reference is not saved and is
            // rebuilt from the parent instead.
            outState.putInt("index", index);
        }

        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            if (outerWeakRef == null) {
                // Recreated by the framework, e.g. on rotation, without setOuter and setIndex: the
                // outer fragment is the parent, and the index was saved. Delete reads it from
                // indexForEdit, as the row's tap handler left it.
                setOuter((MyAddressesFragment) getParentFragment());
                setIndex(savedInstanceState.getInt("index"));
                outerWeakRef.get().indexForEdit = index;
            }

            String[] items = {getString(R.string.manage_stops_edit), getString(R.string.manage_stops_delete), getString(R.string.manage_stops_cancel)};

            // Built on the outer fragment's activity, so a valid outer reference is required at
            // this point.
            return new AlertDialog.Builder(outerWeakRef.get().getActivity())
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MyAddressesFragment outer = outerWeakRef.get();
                            // Positions follow the items array: 0 is edit, 1 is delete and 2 is
                            // cancel, which only falls through to dismiss. Edit fills the search
                            // with the name, or with the street when the name is empty, or with ""
                            // when both are missing. For example, an address with no name and
                            // street "Main St" opens the picker searching "Main St".
                            switch (which) {
                                case 0:
                                    outer.indexForEdit = index;
                                    StoredAddress address = outer.addresses.get(index);
                                    if (!TextUtils.isEmpty(address.name)) {
                                        outer.selectAddressQuery = address.name;
                                    } else {
                                        outer.selectAddressQuery = address.street != null ? address.street : "";
                                    }
                                    outer.selectAddress();
                                    break;
                                case 1:
                                    ((BaseDrawerActivity) getActivity()).showProgressBar();
                                    new DeleteStoredAddress(outer.addresses.get(outer.indexForEdit)).execute();
                            }
                            // Reached for every choice, including cancel, so the dialog always
                            // closes after a tap.
                            ActionsDialogFragment.this.dismiss();
                        }
                    }).setCancelable(true).create();
        }
    }
    //endregion

    //region rv
    private static class MyAddressViewHolder extends RecyclerView.ViewHolder {
        /**
         * The more-options button runs onEdit, which bind replaces on every rebinding, so a
         * recycled row always acts on the position it currently shows.
         */
        private StoredAddress address;
        private Runnable onEdit;

        private ImageView icon;
        private TextView typeLabel;
        private TextView nameLabel;

        public MyAddressViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            typeLabel = itemView.findViewById(R.id.type);
            nameLabel = itemView.findViewById(R.id.name);
            itemView.findViewById(R.id.more_options).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onEdit != null) {
                        onEdit.run();
                    }
                }
            });
        }

        public void bind(StoredAddress address, Runnable onEdit) {
            this.address = address;
            this.onEdit = onEdit;

            // Shows the name when it is non-empty; otherwise it shows the street.
            if (TextUtils.isEmpty(address.name)) {
                nameLabel.setText(address.street);
            } else {
                nameLabel.setText(address.name);
            }

            // Only the three known type strings set a label and an icon; any other type leaves
            // both unchanged.
            if ("home".equals(address.type)) {
                typeLabel.setText(R.string.select_stored_address_type_home);
                icon.setImageResource(R.drawable.home);
            }

            if ("work".equals(address.type)) {
                typeLabel.setText(R.string.select_stored_address_type_work);
                icon.setImageResource(R.drawable.work);
            }

            if ("other".equals(address.type)) {
                typeLabel.setText(R.string.select_stored_address_type_favourite);
                icon.setImageResource(R.drawable.favourite);
            }
        }
    }

    private class MyAddressesAdapter extends RecyclerView.Adapter<MyAddressViewHolder> {
        @Override
        public MyAddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.layout_store_address_editor_element, parent, false);
            CustomizerPipe.customize(v);
            return new MyAddressViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final MyAddressViewHolder holder, final int position) {
            StoredAddress address = addresses.get(position);
            // The runnable captures the bound position and records it in indexForEdit before the
            // dialog opens, because delete later reads it from there.
            holder.bind(address, new Runnable() {
                @Override
                public void run() {
                    indexForEdit = position;
                    setupActions(indexForEdit);
                }
            });
        }

        @Override
        public int getItemCount() {
            return addresses.size();
        }
    }
    //endregion

    public class SelectStoredAddressTypeViewHolder {
        /**
         * Bottom sheet of address types over a screen dimmer. Showing slides the base view to its
         * starting Y, and hiding slides it down by its own height. Whether the dimmer is visible
         * serves as the shown-or-hidden state.
         */
        private View baseView;
        private View screenDimmer;

        private View homeView;
        private View workView;
        private View favouriteView;

        /**
         * Resting Y, captured in the constructor. The hidden position is this value plus the
         * view's height; for example, a start of 1200 and a height of 400 hide the sheet at 1600.
         */
        private float startPosition = -1;

        /**
         * False when the list already holds an address of that type, which makes clicks on that
         * option do nothing. Favourites have no such limit.
         */
        private boolean homeEnabled;
        private boolean workEnabled;

        public SelectStoredAddressTypeViewHolder(View baseView, View screenDimmer) {
            this.baseView = baseView;
            this.screenDimmer = screenDimmer;

            homeView = baseView.findViewById(R.id.home_holder);
            workView = baseView.findViewById(R.id.work_holder);
            favouriteView = baseView.findViewById(R.id.favourite_holder);

            homeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (homeEnabled) {
                        onHomeSelected();
                    }
                }
            });

            workView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (workEnabled) {
                        onWorkSelected();
                    }
                }
            });

            favouriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFavouriteSelected();
                }
            });

            // Read during construction, which runs after layout through the posted runnable, so it
            // holds the laid-out position.
            startPosition = baseView.getY();

            // Tapping the dimmed area closes the sheet with animation.
            screenDimmer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide(true);
                }
            });
        }

        /**
         * Allows at most one home and one work address: each type is disabled when any existing
         * address has it, and a disabled option is drawn at 40% opacity.
         */
        public void show(List<StoredAddress> existingAddresses) {
            homeEnabled = true;
            for (StoredAddress address : existingAddresses) {
                if ("home".equals(address.type)) {
                    homeEnabled = false;
                    break;
                }
            }

            workEnabled = true;
            for (StoredAddress address : existingAddresses) {
                if ("work".equals(address.type)){
                    workEnabled = false;
                    break;
                }
            }

            homeView.setAlpha(homeEnabled ? 1.0f : 0.4f);
            workView.setAlpha(workEnabled ? 1.0f : 0.4f);

            // Calls the boolean overload with animation.
            show(true);
        }

        public void hide(boolean animate) {
            if (animate) {
                baseView.animate().y(startPosition + baseView.getHeight()).setDuration(300).start();
                // The dimmer becomes INVISIBLE only when the fade ends, so it stays visible while
                // fading. Clickability is cleared at once, so taps during the fade pass through.
                screenDimmer.animate().alpha(0).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        screenDimmer.setVisibility(View.INVISIBLE);
                    }
                });
                screenDimmer.setClickable(false);
            } else {
                baseView.setY(startPosition + baseView.getHeight());
                screenDimmer.setAlpha(0);
                screenDimmer.setVisibility(View.INVISIBLE);
                screenDimmer.setClickable(false);
            }
        }

        public void show(boolean animate) {
            // Does nothing while the dimmer is visible. Since hide leaves the dimmer visible until
            // its fade ends, a show call during that fade is also ignored.
            if (screenDimmer.getVisibility() != View.VISIBLE) {
                if (animate) {
                    baseView.animate().y(startPosition).setDuration(300).start();
                    // Alpha is reset to 0 first, so the fade-in always starts from fully
                    // transparent.
                    screenDimmer.setAlpha(0);
                    screenDimmer.setVisibility(View.VISIBLE);
                    screenDimmer.animate().alpha(1).setDuration(300).start();
                    screenDimmer.setClickable(true);
                } else {
                    baseView.setY(startPosition);
                    screenDimmer.setAlpha(1);
                    screenDimmer.setVisibility(View.VISIBLE);
                    screenDimmer.setClickable(true);
                }
            }
        }
    }
}
