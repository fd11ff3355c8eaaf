package com.jalvator.laca.activities.main;

import android.support.v4.app.Fragment;

import com.jalvator.laca.model.Address;
import com.jalvator.laca.model.Airport;
import com.jalvator.laca.model.ScheduledFlight;

// SKELETON: to be written in full (issue 6).
public class SelectLocationFragment extends Fragment {

    public enum SelectLocationMode {
        Pickup,
        Dropoff,
        Stop,
        StoredAddress;

        public static SelectLocationMode fromString(String mode) {
            return mode != null ? valueOf(mode) : null;
        }
    }

    public interface Delegate {
        void airportSelected(SelectLocationMode mode, Airport airport, ScheduledFlight flight);

        void addressSelected(SelectLocationMode mode, Address address);
    }

    private SelectLocationMode mode;
    private String initialSearchText;
    private Delegate delegate;

    public void setMode(SelectLocationMode mode) {
        this.mode = mode;
    }

    public void setInitialSearchText(String initialSearchText) {
        this.initialSearchText = initialSearchText;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
}
