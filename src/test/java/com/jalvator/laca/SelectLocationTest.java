/*
 * Drives the location picker and the flight screen under Robolectric and checks what reaches
 * MainFragment. Before each test a session is signed in and a recorder subclass of MainFragment is
 * installed as the static WEAK_INSTANCE, so the screens' airportSelected and addressSelected calls
 * land in the recorder's four fields; after each test the reference is cleared. Each test opens a
 * screen with an intent carrying a mode plus search, airport or flight extras, types into its
 * fields and clicks rows or buttons. It then waits for rows or callbacks that arrive after network
 * answers and asserts the recorded values and whether the screen is finishing.
 */
package com.jalvator.laca;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvator.laca.activities.main.LookupAirlineActivity;
import com.jalvator.laca.activities.main.MainFragment;
import com.jalvator.laca.activities.main.SelectFlightActivity;
import com.jalvator.laca.activities.main.SelectLocationActivity;
import com.jalvator.laca.activities.main.SelectLocationFragment.SelectLocationMode;
import com.jalvator.laca.activities.main.dialogs.ConfirmFlightDetailsDialogFragment;
import com.jalvator.laca.model.Address;
import com.jalvator.laca.model.Airport;
import com.jalvator.laca.model.PoiAddress;
import com.jalvator.laca.model.ScheduledFlight;
import com.jalvator.laca.model.StoredAddress;
import com.jalvator.laca.networking.events.NetworkingEvents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelectLocationTest extends AppTestBase {

    /**
     * The minimal airport JSON handed to SelectFlightActivity as its airport extra; Airport parses
     * this form, as the airport test shows by reading iata back from the same extra.
     */
    private static final String JFK = "{\"iata\":\"JFK\",\"name\":\"John F. Kennedy International Airport\",\"city\":\"New York\"}";

    /** Stands in for MainFragment (a skeleton here) and records what it is handed. */
    private final MainFragment recorder = new MainFragment() {
        // Records what the flight screen hands on; flight stays null when the airport is handed on
        // without one, as in the skip test.
        @Override public void airportSelected(SelectLocationMode mode, Airport a, ScheduledFlight f) {
            selectedMode = mode;
            airport = a;
            flight = f;
        }

        // Stored addresses and place results both arrive here; tests cast address to StoredAddress
        // or PoiAddress to tell which kind came.
        @Override public void addressSelected(SelectLocationMode mode, Address a) {
            selectedMode = mode;
            address = a;
        }
    };
    /**
     * These stay null until the recorder is called. JUnit builds a new test instance for each test
     * method, so every test starts with all four null and can wait for them to turn non-null.
     */
    private SelectLocationMode selectedMode;
    private Address address;
    private Airport airport;
    private ScheduledFlight flight;

    @Before
    public void signInAndRecord() {
        signIn();
        // The screens reach their delegate through this static weak reference, so pointing it at
        // the recorder routes their callbacks here. The recorder field keeps a strong reference,
        // so the weak one is not cleared during the test.
        MainFragment.WEAK_INSTANCE = new WeakReference<>(recorder);
    }

    @After
    public void forgetRecorder() {
        // Cleared so the static reference no longer reaches this test's recorder once the test is
        // over.
        MainFragment.WEAK_INSTANCE = new WeakReference<>(null);
    }

    /**
     * The mode travels as its toString() form, which the airport test reads back as "Pickup".
     */
    private SelectLocationActivity openPicker(SelectLocationMode mode, String initialText) {
        Intent intent = new Intent(App.getContext(), SelectLocationActivity.class)
                .putExtra(SelectLocationActivity.MODE_KEY, mode.toString())
                .putExtra(SelectLocationActivity.INITIAL_SEARCH_KEY, initialText);
        return launch(SelectLocationActivity.class, intent);
    }

    private SelectFlightActivity openFlight(SelectLocationMode mode) {
        Intent intent = new Intent(App.getContext(), SelectFlightActivity.class)
                .putExtra(SelectFlightActivity.AIRPORT_JSON_KEY, JFK)
                .putExtra(SelectFlightActivity.MODE_KEY, mode.toString());
        return launch(SelectFlightActivity.class, intent);
    }

    /** Waits for the list to have that many rows, lays it out and returns the row at index. */
    private static View row(Activity activity, int count, int index) {
        RecyclerView table = activity.findViewById(R.id.table);
        // Rows appear only after asynchronous lookups, so the count is awaited rather than read at
        // once; a second call on the same list passes the wait immediately.
        await(count + " rows", () -> table.getAdapter().getItemCount() == count);
        return rowOf(table, index);
    }

    @Test
    public void streetListsStoredAddressAndPlaceAndPlaceGoesToDelegate() {
        SelectLocationActivity picker = openPicker(SelectLocationMode.Dropoff, "");
        ((EditText) picker.findViewById(R.id.search_field)).setText("East");
        assertEquals("Home", text(row(picker, 2, 0), R.id.title));
        View place = row(picker, 2, 1);
        assertEquals("89 East 42nd Street", text(place, R.id.title));
        place.performClick();
        // Clicking a place row does not hand it on at once; its details are fetched first, so the
        // test waits for the callback to fill address.
        await("the place details", () -> address != null);
        assertEquals(SelectLocationMode.Dropoff, selectedMode);
        assertEquals("Grand Central Terminal", ((PoiAddress) address).name);
        assertEquals("89 East 42nd Street", address.street);
        assertEquals(40.7527, address.latitude, 1e-6);
        assertTrue(picker.isFinishing());
        // Google's answer for a place it no longer has
        assertEquals("", new PoiAddress("{\"status\":\"NOT_FOUND\"}").street);
    }

    @Test
    public void storedAddressGoesToDelegateAsItIs() {
        // The initial search text both fills the field and runs the search, which matches one
        // stored address.
        SelectLocationActivity picker = openPicker(SelectLocationMode.Stop, "72nd");
        assertEquals("72nd", ((EditText) picker.findViewById(R.id.search_field)).getText().toString());
        row(picker, 1, 0).performClick();
        // No wait here: a stored address is handed to the delegate during the click itself,
        // without any lookup.
        assertEquals(SelectLocationMode.Stop, selectedMode);
        assertEquals("Gym", ((StoredAddress) address).name);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void airportOpensFlightScreenAndPickerClosesOnItsResult() {
        SelectLocationActivity picker = openPicker(SelectLocationMode.Pickup, "");
        ((EditText) picker.findViewById(R.id.search_field)).setText("Kennedy");
        View row = row(picker, 1, 0);
        assertEquals("John F. Kennedy International Airport", text(row, R.id.title));
        row.performClick();
        // An airport row does not call the delegate. It starts SelectFlightActivity for a result,
        // carrying the airport as JSON and the mode by name.
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(SelectFlightActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("JFK", new Airport(request.getStringExtra(SelectFlightActivity.AIRPORT_JSON_KEY)).iata);
        assertEquals("Pickup", request.getStringExtra(SelectFlightActivity.MODE_KEY));
        assertFalse(picker.isFinishing());
        // Feeding back RESULT_OK, as the flight screen sets when it hands on a choice, is what
        // makes the picker finish.
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void existingFlightOnPickedDateGoesToDelegate() {
        SelectFlightActivity screen = openFlight(SelectLocationMode.Pickup);
        ((EditText) screen.findViewById(R.id.flight_code)).setText("AA 100");
        screen.findViewById(R.id.time_label).performClick();
        // Runs the work posted by the click, so the date dialog exists before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so the values pass through
        // unchanged; the picked day is three days from today.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK button posted, so the chosen date is applied before confirming.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.confirm_button).performClick();
        await("the flight", () -> flight != null);
        assertEquals("JFK", airport.iata);
        assertEquals("LAX", flight.departureAirportCode);
        Calendar arrival = Calendar.getInstance();
        arrival.setTime(flight.arrivalTime);
        // The arrival must fall on the picked day. Example: with today + 3 as the date, an
        // arrival-day lookup puts the scheduled arrival on that same day, at 16:30.
        assertEquals(day.get(Calendar.DAY_OF_YEAR), arrival.get(Calendar.DAY_OF_YEAR));
        assertEquals(16, arrival.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, arrival.get(Calendar.MINUTE));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void departureChosenAmongSeveralFlightsGoesToDelegate() {
        // Started through a controller instead of launch, so the activity can be recreated later
        // in the test.
        ActivityController<SelectFlightActivity> controller = start(SelectFlightActivity.class, new Intent(App.getContext(), SelectFlightActivity.class)
                .putExtra(SelectFlightActivity.AIRPORT_JSON_KEY, JFK)
                .putExtra(SelectFlightActivity.MODE_KEY, SelectLocationMode.Dropoff.toString()));
        ScheduledFlight[] found = {
                new ScheduledFlight("{\"airline_code\":\"DL\",\"flight_number\":\"200\",\"departure_airport_code\":\"JFK\",\"arrival_airport_code\":\"LAX\",\"scheduled_arrival_at\":\"2030-05-01T12:45:00\"}"),
                new ScheduledFlight("{\"airline_code\":\"DL\",\"flight_number\":\"200\",\"departure_airport_code\":\"JFK\",\"arrival_airport_code\":\"SFO\",\"scheduled_arrival_at\":\"2030-05-01T13:05:00\"}")};
        // a lookup answered with several flights, while the screen turns
        NetworkingEvents.scheduledFlightsSuccess.fire(found);
        // The first answer reaches the screen before it is recreated, as a configuration change
        // would.
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() yields a new activity instance, and the rest of the test must use it rather
        // than the first one.
        SelectFlightActivity screen = controller.recreate().get();
        // The same answer is fired again for the new instance. The dialog is then looked up under
        // its class name as tag.
        NetworkingEvents.scheduledFlightsSuccess.fire(found);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag(ConfirmFlightDetailsDialogFragment.class.getName());
        // Row 1 is the second flight, DL 200 to SFO. Clicking its arrival_info selects it, so the
        // delegate must get SFO, not LAX.
        rowOf((RecyclerView) dialog.getView().findViewById(R.id.table), 1).findViewById(R.id.arrival_info).performClick();
        await("the flight", () -> flight != null);
        assertEquals(SelectLocationMode.Dropoff, selectedMode);
        assertEquals("JFK", airport.iata);
        assertEquals("SFO", flight.arrivalAirportCode);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unknownFlightShowsAlertAndSkipHandsAirportAlone() {
        SelectFlightActivity screen = openFlight(SelectLocationMode.Dropoff);
        ((EditText) screen.findViewById(R.id.flight_code)).setText("AA999");
        screen.findViewById(R.id.confirm_button).performClick();
        // No flight matches AA999, so the lookup fails and the could-not-find message is shown as
        // an alert.
        assertEquals(screen.getString(R.string.flight_info_could_not_find_flight), alertMessage());
        // Skipping hands on the airport with a null flight and still sets RESULT_OK.
        screen.findViewById(R.id.skip).performClick();
        assertEquals(SelectLocationMode.Dropoff, selectedMode);
        assertEquals("JFK", airport.iata);
        assertNull(flight);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void twoCharacterFlightNumberAsksForTheNumber() {
        SelectFlightActivity screen = openFlight(SelectLocationMode.Pickup);
        ((EditText) screen.findViewById(R.id.flight_code)).setText("AA");
        screen.findViewById(R.id.confirm_button).performClick();
        assertEquals(screen.getString(R.string.flight_info_please_enter_flight_number), alertMessage());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void airlineFoundByNameFillsFlightField() {
        // Opened with a flight already chosen, which fills the field first.
        Intent intent = new Intent(App.getContext(), SelectFlightActivity.class)
                .putExtra(SelectFlightActivity.AIRPORT_JSON_KEY, JFK)
                .putExtra(SelectFlightActivity.FLIGHT_JSON_KEY, "{\"airline_code\":\"AA\",\"flight_number\":\"100\",\"scheduled_arrival_at\":\"2030-05-01T16:30:00\"}");
        SelectFlightActivity screen = launch(SelectFlightActivity.class, intent);
        // A flight passed in at launch fills the field as airline code plus number with no space:
        // AA and 100 give AA100.
        assertEquals("AA100", ((EditText) screen.findViewById(R.id.flight_code)).getText().toString());
        screen.findViewById(R.id.lookup_airline).performClick();
        // Pauses the flight screen by hand, as when another screen covers it, so the field is
        // checked after a full pause and resume.
        new Instrumentation().callActivityOnPause(screen);
        LookupAirlineActivity lookup = follow(screen, LookupAirlineActivity.class);
        ((EditText) lookup.findViewById(R.id.search_field)).setText("delta");
        View row = row(lookup, 1, 0);
        // The row is a plain TextView showing the airline name with its code in brackets.
        assertEquals("Delta Air Lines (DL)", ((TextView) row).getText().toString());
        row.performClick();
        assertTrue(lookup.isFinishing());
        new Instrumentation().callActivityOnResume(screen);
        // The chosen airline replaces the whole field, dropping the earlier AA100 and its number.
        assertEquals("DL", ((EditText) screen.findViewById(R.id.flight_code)).getText().toString());
    }
}
