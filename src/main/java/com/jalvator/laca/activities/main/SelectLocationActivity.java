/*
 * Hosts a SelectLocationFragment and hands it the mode and initial search text from the intent,
 * each null when its extra is absent, plus a delegate. A caller may set delegateWeakRef before
 * launching to choose the delegate; otherwise MainFragment's instance is used.
 */
package com.jalvator.laca.activities.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jalvator.laca.R;
import com.jalvator.laca.activities.CustomizableActivity;

import java.lang.ref.WeakReference;

public class SelectLocationActivity extends CustomizableActivity {

    public static final String MODE_KEY = "mode key";
    public static final String INITIAL_SEARCH_KEY = "initial search key";
    public static WeakReference<SelectLocationFragment.Delegate> delegateWeakRef;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);
        Intent intent = getIntent();
        SelectLocationFragment.SelectLocationMode mode = null;
        String initialSearchText = null;
        if (intent.hasExtra(MODE_KEY)) {
            mode = SelectLocationFragment.SelectLocationMode.fromString(intent.getStringExtra(MODE_KEY));
        }
        if (intent.hasExtra(INITIAL_SEARCH_KEY)) {
            initialSearchText = intent.getStringExtra(INITIAL_SEARCH_KEY);
        }

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            SelectLocationFragment selectLocationFragment = new SelectLocationFragment();
            selectLocationFragment.setMode(mode);
            selectLocationFragment.setInitialSearchText(initialSearchText);
            if (delegateWeakRef != null) selectLocationFragment.setDelegate(delegateWeakRef.get());
            else selectLocationFragment.setDelegate(MainFragment.WEAK_INSTANCE.get());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, selectLocationFragment).commit();
        }
        // Cleared after each creation, so a later launch that does not set it falls back to
        // MainFragment.
        delegateWeakRef = null;
    }
}
