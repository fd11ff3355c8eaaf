/*
 * Lets the user enter a flight code and a date, looks the flight up over the network, and reports
 * the chosen airport and flight to a location delegate before closing. Intent extras seed the
 * airport, an earlier flight and the mode. confirm() starts an arrival lookup in Pickup mode and a
 * departure lookup otherwise, and the results come back through the subscribed handlers while the
 * activity is resumed. One flight whose airport code equals the current airport is reported at
 * once, several open a confirmation dialog, and none offers a skip. When the flight's airport
 * differs, selectedFlight holds the flight while airports are fetched, and the AirportsSuccess
 * handler swaps the airport and calls flightSelected again.
 */
package com.jalvator.laca.activities.main;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvator.laca.App;
import com.jalvator.laca.R;
import com.jalvator.laca.activities.BaseDrawerActivity;
import com.jalvator.laca.activities.main.dialogs.ConfirmFlightDetailsDialogFragment;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.Airline;
import com.jalvator.laca.model.Airport;
import com.jalvator.laca.model.ScheduledFlight;
import com.jalvator.laca.networking.GetAirports;
import com.jalvator.laca.networking.GetArrivalFlightsByNumber;
import com.jalvator.laca.networking.GetDepartureFlightsByNumber;
import com.jalvator.laca.networking.events.EventBus;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.util.ConfigUtils;
import com.jalvator.laca.util.SimpleDatePickerDialog;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SelectFlightActivity extends BaseDrawerActivity
implements LookupAirlineFragment.Delegate, DatePickerDialog.OnDateSetListener, ConfirmFlightDetailsDialogFragment.Delegate {


    public static final String AIRPORT_JSON_KEY = "airport json key";
    public static final String FLIGHT_JSON_KEY = "flight json key";
    public static final String MODE_KEY = "mode key";
    private static final String TAG = "SEL_FLIGHT";
    /**
     * Set to this activity in onCreate; being weak, the static field does not by itself keep the
     * activity from being collected.
     */
    public static WeakReference<LookupAirlineFragment.Delegate> WEAK_INSTANCE;
    private Airport airport;
    private ScheduledFlight selectedFlight;
    /**
     * Pickup stays the default unless MODE_KEY is given; it selects arrival lookups and, with a
     * delegate, matching on the arrival airport code.
     */
    private SelectLocationFragment.SelectLocationMode mode = SelectLocationFragment.SelectLocationMode.Pickup;
    private EditText flightNumberField;
    private TextView dateField;
    private Date date;
    SelectLocationFragment.Delegate delegate;
    private List<ScheduledFlight> flights = new ArrayList<>();
    private int counter;
    private SimpleDatePickerDialog datePicker = new SimpleDatePickerDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_flight);
        // Backing out without a selection reports cancelled; the result becomes RESULT_OK only
        // after the delegate has been told.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        if (intent.hasExtra(AIRPORT_JSON_KEY)) {
            airport = new Airport(intent.getStringExtra(AIRPORT_JSON_KEY));
        }
        if (intent.hasExtra(FLIGHT_JSON_KEY)) {
            selectedFlight = new ScheduledFlight(intent.getStringExtra(FLIGHT_JSON_KEY));
        }
        if (intent.hasExtra(MODE_KEY)) {
            mode = SelectLocationFragment.SelectLocationMode.fromString(intent.getStringExtra(MODE_KEY));
        }

        // May be null, and then no selection is ever reported, the screen just closes, and
        // airportCodeToMatch falls back to departure codes.
        delegate = MainFragment.WEAK_INSTANCE.get();
        WEAK_INSTANCE = new WeakReference<>(this);
        findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        findViewById(R.id.lookup_airline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookupAirline();
            }
        });
        findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });
        findViewById(R.id.time_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date currently shown, which onResume fills on first
                // display.
                datePicker.setDate(date);
                datePicker.show(getSupportFragmentManager(), datePicker.getClass().getName());
            }
        });
        // Picked dates come back through onDateSet.
        datePicker.setListener(this);

        flightNumberField = (EditText)findViewById(R.id.flight_code);
        dateField = (TextView)findViewById(R.id.time_label);
        App.showSoftKeyboardBySimulatingTouchEvent(flightNumberField);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        CustomizerPipe.customize(this);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The calendar starts at now and only year, month and day are replaced, so the time of day
        // is the current time; monthOfYear is zero-based, as Calendar.MONTH expects.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DATE, dayOfMonth);
        datePicked(cal.getTime());
    }

    @App.IBAction
    private void lookupAirline() {
        Intent intent = new Intent(this, LookupAirlineActivity.class);
        startActivity(intent);
    }

    @App.IBAction
    private void confirm() {
        // The first two characters are the airline code and the trimmed rest the flight number, so
        // "AA 123" gives code "AA" and number "123"; fewer than three characters after trimming
        // only shows a prompt.
        String flightNumberString = flightNumberField.getText().toString().trim();
        if (flightNumberString.length() < 3)
            App.showAlertDialog(this, -1, R.string.flight_info_please_enter_flight_number, R.string.ok);
        else {

            String code = flightNumberString.substring(0, 2);
            String number = flightNumberString.substring(2).trim();
            // Each result handler below hides this bar again.
            showProgressBar();
            if (mode == SelectLocationFragment.SelectLocationMode.Pickup)
                new GetArrivalFlightsByNumber(airport.iata, code, number, date).execute();
            else
                new GetDepartureFlightsByNumber(airport.iata, code, number, date).execute();

        }
    }

    @App.IBAction
    private void skip() {
        // Reports the airport with no flight; without a delegate the screen just closes with
        // RESULT_CANCELED.
        if (delegate != null) {
            delegate.airportSelected(mode, airport, null);
            setResult(RESULT_OK);
        }
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so lookup results posted while paused do not reach these
        // handlers.
        EventBus.register(this);
        // Only on the first resume, so coming back from LookupAirlineActivity keeps the airline
        // just put in the field and the date already picked.
        if (date == null) {
            if (selectedFlight != null) {
                flightNumberField.setText(selectedFlight.airlineCode + selectedFlight.flightNumber);
                flightNumberField.setSelection(flightNumberField.getText().length());
                date = selectedFlight.arrivalTime;
            }
            else date = new Date();
        }
        // Runs on every resume so the label always shows the held date.
        dateField.setText(formatDate(date));
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    @Subscribe public void on(NetworkingEvents.ScheduledFlightFailure message) {
        hideProgressBar();
        App.showAlertDialog(this, null, getString(R.string.flight_info_could_not_find_flight), getString(R.string.ok));
    }

    @Subscribe public void on(NetworkingEvents.ScheduledFlightsSuccess message) {
        hideProgressBar();
        // The size decides the branch: more than one opens the confirmation dialog, exactly one is
        // compared with the current airport, zero offers skip.
        List<ScheduledFlight> flights = Arrays.asList(message.content);
        if (flights.size() > 1) {
            ConfirmFlightDetailsDialogFragment confirmFlightDetails = new ConfirmFlightDetailsDialogFragment();
            confirmFlightDetails.init(new ConfirmFlightDetailsDialogFragment.Delegate() {
                @Override
                public void flightSelected(ScheduledFlight flight) {
                    flightSelectedFromConfirmFlightDetailsDialog(flight);
                }
            }, airport, flights);
            confirmFlightDetails.show(getSupportFragmentManager(), confirmFlightDetails.getClass().getName());
        }
        else if (flights.size() == 1)
        {
            String iata = airportCodeToMatch(flights.get(0));
            // Same airport: report and close. Otherwise the flight is kept and its airport
            // fetched, and AirportsSuccess finishes the selection.
            if (airport.iata.equals(iata))
            {
                if (delegate != null) {
                    delegate.airportSelected(mode, airport, flights.get(0));
                    setResult(RESULT_OK);
                }
                onBackPressed();
            }
            else {
                showProgressBar();
                selectedFlight = flights.get(0);
                new GetAirports(iata).execute();
            }
        }
        // No flights: Ok just dismisses, Skip reports the airport without a flight.
        if (flights.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(App.getSpannedWithColor(getString(R.string.flight_info_flight_not_found), ConfigUtils.getInstance().getThemeColor()));
            builder.setMessage(R.string.flight_info_flight_not_found_message);
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.flight_info_skip, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    skip();
                    dialog.dismiss();
                }
            });
            App.showCustomizedAlertDialog(this, builder.create());
        }
    }

    @Subscribe
    public void on(NetworkingEvents.AirportsSuccess message) {
        hideProgressBar();
        // Only acts on a stored flight; if no fetched airport has the matching code, nothing more
        // happens after the bar is hidden.
        if (selectedFlight != null) {
            String iata = airportCodeToMatch(selectedFlight);
            for (Airport a : message.content) {
                if (a.iata.equals(iata)) {
                    airport = a;
                    // The airport now matches, so flightSelected reports instead of fetching
                    // again.
                    flightSelected(selectedFlight);
                    return;
                }
            }
        }
    }

    @Subscribe
    public void on(NetworkingEvents.ApiFailure message) {
        hideProgressBar();
        App.showAlertDialog(this, -1, message.content, R.string.ok);
    }


    /**
     * Shows the bar first because flightSelected may start a fetch; it hides the bar itself only
     * when it reports.
     */
    public void flightSelectedFromConfirmFlightDetailsDialog(ScheduledFlight flight) {
        showProgressBar();
        flightSelected(flight);
    }

    @Override
    public void flightSelected(ScheduledFlight flight) {
        // The current airport must equal the flight's airport that the handlers above compare
        // before the flight is reported. Otherwise that airport is fetched first. With a matching
        // airport but no delegate, nothing happens.
        String iata = airportCodeToMatch(flight);
        if (airport == null || !airport.iata.equals(iata)) {
            showProgressBar();
            selectedFlight = flight;
            new GetAirports(iata).execute();
        }
        else if (delegate != null) {
            delegate.airportSelected(mode, airport, flight);
            setResult(RESULT_OK);
            hideProgressBar();
            onBackPressed();
        }
    }

    /**
     * Pickup with a delegate compares the arrival code; every other case compares the departure
     * code. For a Pickup flight from X to Y, Y is matched.
     */
    private String airportCodeToMatch(ScheduledFlight flight) {
        if (delegate == null || mode != SelectLocationFragment.SelectLocationMode.Pickup)
            return flight.departureAirportCode;
        else
            return flight.arrivalAirportCode;
    }

    private void datePicked(Date date)
    {
        this.date = date;
        dateField.setText(formatDate(date));
    }

    @Override
    protected DrawerLayout findDrawerLayout() {
        return null;
    }

    @Override
    protected View findDrawer() {
        return null;
    }

    @Override
    public void airlineSelected(Airline airline) {
        // Replaces the field with the airline's IATA code and puts the cursor at the end so the
        // number can be typed next; the date is left as it is.
        flightNumberField.setText(airline.iata);
        flightNumberField.setSelection(flightNumberField.getText().length());
        flightNumberField.requestFocus();
    }

    private String formatDate(Date date)
    {
        // Month abbreviation and two-digit day in the default locale, such as "Mar 05"; a new
        // formatter is built on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
        return sdf.format(date);
    }
}
