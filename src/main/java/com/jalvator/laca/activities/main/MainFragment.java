package com.jalvator.laca.activities.main;

import android.support.v4.app.Fragment;

import com.jalvator.laca.activities.ManageStopsFragment;
import com.jalvator.laca.model.Address;
import com.jalvator.laca.model.Airport;
import com.jalvator.laca.model.ScheduledFlight;

import java.lang.ref.WeakReference;

// SKELETON: to be written in full (issue 5).
public class MainFragment extends Fragment implements BookingSelectorFragment.Delegate,
        SelectLocationFragment.Delegate, ManageStopsFragment.Delegate {

    public static WeakReference<MainFragment> WEAK_INSTANCE = new WeakReference<>(null);

    @Override public void selectPickup() {}
    @Override public void selectDropoff() {}
    @Override public void selectTime() {}
    @Override public void selectVehicle() {}
    @Override public void showPriceDetails() {}
    @Override public void selectPayment() {}
    @Override public void addNoteToDriver() {}
    @Override public void startPerformingBooking() {}
    @Override public void rateLookup() {}
    @Override public boolean isCheckoutInProgress() { return false; }
    @Override public void selectPickupFlight() {}
    @Override public void selectDropoffFlight() {}
    @Override public void bookingAvailabilityChanged() {}
    @Override public void showBookNowButton() {}
    @Override public void hideBookNowButton() {}
    @Override public void manageStops() {}
    @Override public void addFirstStop() {}
    @Override public void airportSelected(SelectLocationFragment.SelectLocationMode mode, Airport airport, ScheduledFlight flight) {}
    @Override public void addressSelected(SelectLocationFragment.SelectLocationMode mode, Address address) {}
    @Override public void onStopsChanged(Address[] stops) {}
}
