package com.jalvator.laca.activities.main;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jalvator.laca.R;
import com.jalvator.laca.activities.CustomizableActivity;

/**
 * Hosts a LookupAirlineFragment.
 */
public class LookupAirlineActivity extends CustomizableActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);

        // Only on first creation; after recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_holder, new LookupAirlineFragment())
                    .commit();
        }
    }
}
