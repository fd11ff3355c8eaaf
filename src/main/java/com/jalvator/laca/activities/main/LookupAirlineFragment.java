package com.jalvator.laca.activities.main;

import android.support.v4.app.Fragment;

import com.jalvator.laca.model.Airline;

// SKELETON: to be written in full (issue 6).
public class LookupAirlineFragment extends Fragment {

    public interface Delegate {
        void airlineSelected(Airline airline);
    }
}
