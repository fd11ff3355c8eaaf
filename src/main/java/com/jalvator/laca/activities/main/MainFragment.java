package com.jalvator.laca.activities.main;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.google.android.m4b.maps.model.LatLng;
import com.jalvator.laca.App;
import com.jalvator.laca.R;
import com.jalvator.laca.activities.ManageStopsActivity;
import com.jalvator.laca.activities.ManageStopsFragment;
import com.jalvator.laca.activities.interfaces.TogglesDrawer;
import com.jalvator.laca.activities.main.dialogs.BookingResultDialogFragment;
import com.jalvator.laca.activities.main.dialogs.PriceDetailsDialogFragment;
import com.jalvator.laca.model.Address;
import com.jalvator.laca.model.Airport;
import com.jalvator.laca.model.PaymentType;
import com.jalvator.laca.model.Rate;
import com.jalvator.laca.model.ScheduledFlight;
import com.jalvator.laca.model.VehicleTypeWithRate;
import com.jalvator.laca.networking.BookReservation;
import com.jalvator.laca.networking.GetPaymentTypes;
import com.jalvator.laca.networking.RateLookup;
import com.jalvator.laca.networking.base.BaseRequest;
import com.jalvator.laca.networking.events.EventBus;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.util.CurrencyUtils;
import com.jalvator.laca.util.SettingsUtils;
import com.jalvator.laca.util.SimpleDatePickerDialog;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The booking screen. It hosts a BookingSelectorFragment, which holds the choices, and does all
 * the picking the selector hands to it: other screens for places, flights and stops, dialogs for
 * the rest, the rate lookups and the booking itself.
 */
public class MainFragment extends Fragment implements BookingSelectorFragment.Delegate,
        SelectLocationFragment.Delegate, ManageStopsFragment.Delegate {

    /**
     * The screens opened from here (places, flights, stops) report their choice through it.
     */
    public static WeakReference<MainFragment> WEAK_INSTANCE = new WeakReference<>(null);

    private BookingSelectorFragment bookingSelector;

    /**
     * The last rate lookup's answer; the vehicle list is built from it. Null until one arrives.
     */
    private Rate rate;

    /**
     * True while the book-now button is shown, that is while every choice of a booking is made.
     */
    private boolean checkoutInProgress;

    /**
     * The selector's view exists only from the first onStart on, so the choices made at start wait
     * for it, and are made once.
     */
    private boolean startChoicesMade;

    /**
     * True from a rate lookup asked for until its answer arrives. Answers only arrive while the
     * fragment is resumed, so a lookup asked for, or left unanswered, while another screen covers
     * this one runs again when it resumes.
     */
    private boolean rateLookupPending;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WEAK_INSTANCE = new WeakReference<>(this);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.side_menu_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof TogglesDrawer) {
                    ((TogglesDrawer) getActivity()).toggleDrawer();
                }
            }
        });

        // After a recreation the child fragment manager has restored the selector already.
        bookingSelector = (BookingSelectorFragment) getChildFragmentManager().findFragmentById(R.id.booking_selector_holder);
        if (bookingSelector == null) {
            bookingSelector = new BookingSelectorFragment();
            getChildFragmentManager().beginTransaction().add(R.id.booking_selector_holder, bookingSelector).commitNow();
        }
        bookingSelector.setDelegate(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!startChoicesMade) {
            startChoicesMade = true;
            // Nothing can be booked before every choice is made.
            hideBookNowButton();
            // Every row gets its title, the note's included, which the selector's defaults leave out.
            bookingSelector.updateLayout();
            bookingSelector.resetPaymentType();
            locatePickup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.register(this);
        if (rateLookupPending) {
            rateLookup();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    //------------------------------------------------------------
    //
    //          PICKUP FROM THE DEVICE'S LOCATION
    //
    //------------------------------------------------------------

    /**
     * Takes the last known location of the GPS provider, else of the network provider, and looks
     * its address up on a background thread. Without a location, the permission or an address, the
     * pickup is left to the user.
     */
    private void locatePickup() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location lastKnown;
        try {
            lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnown == null) {
                lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            return;
        }
        if (lastKnown == null) {
            return;
        }

        final Location location = lastKnown;
        final Geocoder geocoder = new Geocoder(getActivity());
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<android.location.Address> found;
                try {
                    found = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException e) {
                    return;
                }
                if (found == null || found.isEmpty()) {
                    return;
                }
                final Address address = new Address(found.get(0));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have closed meanwhile, e.g. when nobody is signed in.
                        if (!isAdded()) {
                            return;
                        }
                        bookingSelector.pickupSelected(address);
                        SettingsUtils.setLastLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                });
            }
        }).start();
    }

    //------------------------------------------------------------
    //
    //          PLACES, FLIGHTS AND STOPS
    //
    //------------------------------------------------------------

    @Override
    public void selectPickup() {
        selectLocation(SelectLocationFragment.SelectLocationMode.Pickup);
    }

    @Override
    public void selectDropoff() {
        selectLocation(SelectLocationFragment.SelectLocationMode.Dropoff);
    }

    @Override
    public void addFirstStop() {
        selectLocation(SelectLocationFragment.SelectLocationMode.Stop);
    }

    private void selectLocation(SelectLocationFragment.SelectLocationMode mode) {
        Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
        intent.putExtra(SelectLocationActivity.MODE_KEY, mode.toString());
        startActivity(intent);
    }

    @Override
    public void selectPickupFlight() {
        selectFlight(bookingSelector.getPickupAirport(), SelectLocationFragment.SelectLocationMode.Pickup);
    }

    @Override
    public void selectDropoffFlight() {
        selectFlight(bookingSelector.getDropoffAirport(), SelectLocationFragment.SelectLocationMode.Dropoff);
    }

    private void selectFlight(Airport airport, SelectLocationFragment.SelectLocationMode mode) {
        Intent intent = new Intent(getActivity(), SelectFlightActivity.class);
        intent.putExtra(SelectFlightActivity.AIRPORT_JSON_KEY, airport.getData().toString());
        intent.putExtra(SelectFlightActivity.MODE_KEY, mode.toString());
        startActivity(intent);
    }

    @Override
    public void manageStops() {
        Intent intent = new Intent(getActivity(), ManageStopsActivity.class);
        intent.putExtra(ManageStopsActivity.STOPS_ADDRESS_ARRAY_KEY, (Serializable) bookingSelector.getStops());
        startActivity(intent);
    }

    /**
     * A Stop is added after the stops already chosen. StoredAddress selections are not for this
     * screen.
     */
    @Override
    public void addressSelected(SelectLocationFragment.SelectLocationMode mode, Address address) {
        switch (mode) {
            case Pickup:
                bookingSelector.pickupSelected(address);
                break;
            case Dropoff:
                bookingSelector.dropoffSelected(address);
                break;
            case Stop:
                Address[] stops = bookingSelector.getStops();
                Address[] newStops = Arrays.copyOf(stops, stops.length + 1);
                newStops[stops.length] = address;
                bookingSelector.stopsChanged(newStops);
                break;
            default:
                break;
        }
    }

    @Override
    public void airportSelected(SelectLocationFragment.SelectLocationMode mode, Airport airport, ScheduledFlight flight) {
        if (mode == SelectLocationFragment.SelectLocationMode.Pickup) {
            bookingSelector.pickupSelected(airport, flight);
        }
        else if (mode == SelectLocationFragment.SelectLocationMode.Dropoff) {
            bookingSelector.dropoffSelected(airport, flight);
        }
    }

    @Override
    public void onStopsChanged(Address[] stops) {
        bookingSelector.stopsChanged(stops);
    }

    //------------------------------------------------------------
    //
    //          TIME
    //
    //------------------------------------------------------------

    /**
     * A date picker, then a time picker; both start at the pickup time already chosen, or now.
     */
    @Override
    public void selectTime() {
        final Date current = bookingSelector.getPickupTime();
        SimpleDatePickerDialog datePicker = new SimpleDatePickerDialog();
        datePicker.setDate(current);
        datePicker.setListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                if (current != null) {
                    cal.setTime(current);
                }
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar pickup = Calendar.getInstance();
                        pickup.set(year, month, dayOfMonth, hourOfDay, minute, 0);
                        bookingSelector.timeSelected(pickup.getTime(), null);
                    }
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity())).show();
            }
        });
        datePicker.show(getFragmentManager(), datePicker.getClass().getName());
    }

    //------------------------------------------------------------
    //
    //          RATE LOOKUP AND VEHICLE
    //
    //------------------------------------------------------------

    @Override
    public void rateLookup() {
        rateLookupPending = true;
        bookingSelector.rateLookupStarted();
        if (!isResumed()) {
            return;
        }
        new RateLookup(bookingSelector.getPickupAddress(), bookingSelector.getPickupAirport(),
                bookingSelector.getPickupFlight(), bookingSelector.getDropoffAddress(),
                bookingSelector.getDropoffAirport(), bookingSelector.getDropoffFlight(),
                bookingSelector.getStops(), bookingSelector.getPickupTime(),
                bookingSelector.getDropoffTime()).execute();
    }

    /**
     * A chosen vehicle takes its price for the trip as it now stands from the new rate. The layout
     * is updated too, as nothing else enables the vehicle row once the trip can be priced.
     */
    @Subscribe
    public void on(NetworkingEvents.RateLookupSuccess message) {
        rateLookupPending = false;
        rate = message.content;
        VehicleTypeWithRate chosen = bookingSelector.getVehicleType();
        if (chosen != null) {
            for (VehicleTypeWithRate vehicleType : rate.vehicleTypes) {
                if (vehicleType.id == chosen.id) {
                    bookingSelector.setVehicleType(vehicleType);
                    bookingSelector.chargesLoaded(vehicleType.charges);
                }
            }
        }
        bookingSelector.updateLayout();
        bookingSelector.rateLookupEnded();
    }

    /**
     * Fired with the server's raw answer by a failed rate lookup or booking; its "message" is
     * shown, or a generic one when there is none (e.g. the server could not be reached).
     */
    @Subscribe
    public void on(NetworkingEvents.NetworkFailure message) {
        App.showAlertDialog(getActivity(), -1, BaseRequest.errorMessage(message.content), R.string.ok);
        rateLookupPending = false;
        bookingSelector.rateLookupEnded();
    }

    @Subscribe
    public void on(NetworkingEvents.ApiFailure message) {
        App.showAlertDialog(getActivity(), -1, message.content, R.string.ok);
    }

    /**
     * Lists the vehicle types of the last rate with their prices, e.g. "Sedan  $85". Nothing is
     * shown while no rate has arrived yet.
     */
    @Override
    public void selectVehicle() {
        if (rate == null) {
            return;
        }
        final VehicleTypeWithRate[] vehicleTypes = rate.vehicleTypes;
        String[] items = new String[vehicleTypes.length];
        for (int i = 0; i < vehicleTypes.length; i++) {
            items[i] = vehicleTypes[i].name + "  " + CurrencyUtils.formatCurrency(vehicleTypes[i].totalAmount);
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.booking_selector_select_vehicle)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bookingSelector.vehicleTypeSelected(vehicleTypes[which]);
                        bookingSelector.chargesLoaded(vehicleTypes[which].charges);
                    }
                })
                .create();
        App.showCustomizedAlertDialog(getActivity(), dialog);
    }

    @Override
    public void showPriceDetails() {
        PriceDetailsDialogFragment priceDetails = new PriceDetailsDialogFragment();
        priceDetails.setCharges(bookingSelector.getCharges());
        priceDetails.setAmount(bookingSelector.getVehicleType().totalAmount);
        priceDetails.show(getFragmentManager(), priceDetails.getClass().getName());
    }

    //------------------------------------------------------------
    //
    //          PAYMENT AND NOTE
    //
    //------------------------------------------------------------

    @Override
    public void selectPayment() {
        new GetPaymentTypes().execute();
    }

    /**
     * The payment type picked is also remembered for the next booking.
     */
    @Subscribe
    public void on(NetworkingEvents.PaymentTypesSuccess message) {
        final PaymentType[] paymentTypes = message.content;
        String[] names = new String[paymentTypes.length];
        for (int i = 0; i < paymentTypes.length; i++) {
            names[i] = paymentTypes[i].name;
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.booking_selector_select_payment)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bookingSelector.paymentSelected(paymentTypes[which], null);
                        SettingsUtils.setLastPaymentType(paymentTypes[which]);
                    }
                })
                .create();
        App.showCustomizedAlertDialog(getActivity(), dialog);
    }

    @Override
    public void addNoteToDriver() {
        final EditText noteField = new EditText(getActivity());
        noteField.setText(bookingSelector.getNoteToDriver());
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.booking_selector_note_to_driver)
                .setView(noteField)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bookingSelector.noteToDriverAdded(noteField.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        App.showCustomizedAlertDialog(getActivity(), dialog);
    }

    //------------------------------------------------------------
    //
    //          BOOKING
    //
    //------------------------------------------------------------

    @Override
    public boolean isCheckoutInProgress() {
        return checkoutInProgress;
    }

    /**
     * The selector calls show- or hideBookNowButton along with every change, and they keep the
     * state.
     */
    @Override
    public void bookingAvailabilityChanged() {
    }

    @Override
    public void showBookNowButton() {
        setCheckoutInProgress(true);
    }

    @Override
    public void hideBookNowButton() {
        setCheckoutInProgress(false);
    }

    /**
     * Shows or hides the selector's book view; the pickup row's check follows the state.
     */
    private void setCheckoutInProgress(boolean inProgress) {
        checkoutInProgress = inProgress;
        bookingSelector.getView().findViewById(R.id.book_view).setVisibility(inProgress ? View.VISIBLE : View.GONE);
        bookingSelector.updatePickupLayout();
    }

    /**
     * The book view shows its progress, as for a rate lookup, until the answer.
     */
    @Override
    public void startPerformingBooking() {
        bookingSelector.rateLookupStarted();
        new BookReservation(bookingSelector.getPickupAddress(), bookingSelector.getPickupAirport(),
                bookingSelector.getPickupFlight(), bookingSelector.getDropoffAddress(),
                bookingSelector.getDropoffAirport(), bookingSelector.getDropoffFlight(),
                bookingSelector.getStops(), bookingSelector.getPickupTime(),
                bookingSelector.getDropoffTime(), bookingSelector.getVehicleType().id,
                bookingSelector.getPaymentTypeId(-1), bookingSelector.getCreditCardId(-1),
                bookingSelector.getNoteToDriver()).execute();
    }

    /**
     * Shows the booked dialog, whose share button shares the pickup, and clears the choices for
     * the next booking.
     */
    @Subscribe
    public void on(NetworkingEvents.BookReservationSuccess message) {
        final Date pickupTime = bookingSelector.getPickupTime();
        BookingResultDialogFragment bookingResult = new BookingResultDialogFragment();
        bookingResult.setType(BookingResultDialogFragment.BOOKED);
        bookingResult.setDate(pickupTime);
        bookingResult.setPickupAddress(bookingSelector.getPickupAddress());
        bookingResult.setPickupAirport(bookingSelector.getPickupAirport());
        bookingResult.setOnShareCallback(new BookingResultDialogFragment.OnShareCallback() {
            @Override
            public void onShare(Address pickup, Airport airport) {
                sharePickup(pickup, airport, pickupTime);
            }
        });
        bookingResult.show(getFragmentManager(), bookingResult.getClass().getName());

        bookingSelector.resetFields();
        bookingSelector.setBookingAvailable(false);
        hideBookNowButton();
    }

    /**
     * Shares e.g. "My ride picks me up at 350 5th Avenue, New York on Mar 5 @ 3:00PM." as text; an
     * airport pickup is named by the airport.
     */
    private void sharePickup(Address pickup, Airport airport, Date pickupTime) {
        String place = airport != null ? airport.name : pickup.street + ", " + pickup.city;
        String time = new SimpleDateFormat("MMM d '@' h:mma").format(pickupTime);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.booking_share_pickup, place, time));
        startActivity(Intent.createChooser(send, getString(R.string.share)));
    }
}
