package com.jalvator.laca.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jalvator.laca.R;
import com.jalvator.laca.activities.main.MainFragment;
import com.jalvator.laca.model.Address;

/**
 * This Activity loads the {@link ManageStopsFragment} into its own container.
 */

public class ManageStopsActivity extends CustomizableActivity {

    /**
     * The extra under this key must be an Address array.
     */
    public static final String STOPS_ADDRESS_ARRAY_KEY = "stops key";

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_holder);

        // Only on first creation; after recreation the fragment manager restores the fragment
        // itself with its stops, and only its delegate is set again.
        if (savedInstanceState == null) {
            final ManageStopsFragment manageStopsFragment = new ManageStopsFragment();
            manageStopsFragment.setStops(getStopsFromIntent());
            // The delegate is whatever MainFragment instance is still alive; this can be null.
            manageStopsFragment.setDelegate(MainFragment.WEAK_INSTANCE.get());

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_holder, manageStopsFragment)
                    .commit();
        } else {
            ((ManageStopsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_holder))
                    .setDelegate(MainFragment.WEAK_INSTANCE.get());
        }

    }

    private Address[] getStopsFromIntent() {
        final Intent intent = getIntent();

        if (!intent.hasExtra(STOPS_ADDRESS_ARRAY_KEY)) {
            // A missing extra gives an empty stop list rather than null.
            return new Address[0];
        }

        return (Address[]) intent.getSerializableExtra(STOPS_ADDRESS_ARRAY_KEY);
    }
}
