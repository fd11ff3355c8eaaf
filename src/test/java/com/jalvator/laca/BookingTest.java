/*
 * End-to-end Robolectric tests of booking. They cover a ride from the device's last known location
 * through vehicle, price details, payment, note, booking and sharing; stops edited and deleted in
 * the manage-stops screen and priced again on return; stops changed with no booking screen open;
 * and a rate lookup that fails. start signs in and keeps the MainFragment and its
 * BookingSelectorFragment for the helpers. place builds a PoiAddress from the server's place
 * details. awaitNewRate waits for the selector to hold a different vehicle-with-rate object, which
 * is how a test detects that a new rate answer arrived.
 */
package com.jalvator.laca;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvator.laca.activities.MainActivity;
import com.jalvator.laca.activities.ManageStopsActivity;
import com.jalvator.laca.activities.ManageStopsFragment;
import com.jalvator.laca.activities.MyRidesActivity;
import com.jalvator.laca.activities.main.BookingSelectorFragment;
import com.jalvator.laca.activities.main.MainFragment;
import com.jalvator.laca.activities.main.SelectLocationActivity;
import com.jalvator.laca.activities.main.SelectLocationFragment.SelectLocationMode;
import com.jalvator.laca.activities.main.dialogs.BookingResultDialogFragment;
import com.jalvator.laca.activities.main.dialogs.PriceDetailsDialogFragment;
import com.jalvator.laca.model.Address;
import com.jalvator.laca.model.PoiAddress;
import com.jalvator.laca.model.StoredAddress;
import com.jalvator.laca.model.VehicleTypeWithRate;
import com.jalvator.laca.util.ConfigUtils;
import com.jalvator.laca.util.SettingsUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookingTest extends AppTestBase {

    /** Robolectric's ShadowGeocoder answers per Geocoder instance; this answers every one. */
    @Implements(Geocoder.class)
    public static class GeocoderAnswering {
        /**
         * Static, so the test can set the answer before the app creates any Geocoder. The empty
         * default means tests that leave it unset get no geocoder result.
         */
        static List<android.location.Address> found = Collections.emptyList();

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int max) {
            return found;
        }
    }

    private MainFragment fragment;
    private BookingSelectorFragment selector;

    @Test
    @Config(shadows = GeocoderAnswering.class)
    public void bookARideFromTheDevicesLocation() throws Exception {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(40.7484);
        here.setLongitude(-73.9857);
        // The app reads this as the network provider's last known location when the booking screen
        // starts.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        android.location.Address geocoded = new android.location.Address(Locale.US);
        geocoded.setAddressLine(0, "350 5th Avenue");
        geocoded.setLocality("New York");
        geocoded.setAdminArea("NY");
        geocoded.setLatitude(40.7484);
        geocoded.setLongitude(-73.9857);
        // Set before sign-in so the first reverse lookup of the device's location finds it.
        GeocoderAnswering.found = Collections.singletonList(geocoded);

        MainActivity main = start("mary", "secret2");
        // The pickup is filled in asynchronously, from the location and the geocoder's answer.
        await("pickup", () -> selector.getPickupAddress() != null);
        assertEquals("350 5th Avenue", title(R.id.pickup));
        assertEquals(-73.9857, SettingsUtils.getLastLocation().longitude, 1e-9);

        // Places are handed to the fragment directly, as the place picker would hand them back.
        fragment.addressSelected(SelectLocationMode.Stop, place("p2"));
        fragment.addressSelected(SelectLocationMode.Dropoff, place("p5"));
        assertEquals("1 stop", text(R.id.stops_button));
        // Vehicle prices load only once a pickup time is set, so the wait follows pickTime.
        pickTime();
        await("prices", () -> row(R.id.vehicle).isClickable());

        click(R.id.vehicle);
        assertEquals("Sedan  $55", items().getAdapter().getItem(0));
        choose(0);
        // Choosing a vehicle starts a rate lookup, and awaitNewRate returns its answer.
        VehicleTypeWithRate chosen = awaitNewRate(selector.getVehicleType());
        fragment.addressSelected(SelectLocationMode.Dropoff, place("p6"));
        // A new dropoff prices the chosen vehicle again, and this total must exceed the previous
        // one.
        assertTrue(awaitNewRate(chosen).totalAmount > chosen.totalAmount);

        click(R.id.price_details);
        // dialogView finds the dialog fragment by a tag equal to its class name.
        View details = dialogView(main, PriceDetailsDialogFragment.class);
        View firstCharge = ((ViewGroup) details.findViewById(R.id.charges_holder)).getChildAt(0);
        assertEquals("Base fare", ((TextView) firstCharge.findViewById(R.id.name)).getText().toString());
        assertEquals("$50", ((TextView) firstCharge.findViewById(R.id.value)).getText().toString());
        assertEquals("$60", ((TextView) details.findViewById(R.id.total_amount)).getText().toString());
        tap(details.findViewById(R.id.close_button));

        // The object is taken before the payment change, so the wait below detects the next
        // answer.
        chosen = selector.getVehicleType();
        click(R.id.payment);
        await("payment types", () -> ShadowDialog.getLatestDialog().isShowing());
        // The second payment type is chosen, and it is also saved as the last payment type.
        choose(1);
        assertEquals("Visa", title(R.id.payment));
        assertEquals("Visa", SettingsUtils.getLastPaymentType().name);
        // Changing the payment also starts a new rate lookup.
        awaitNewRate(chosen);

        click(R.id.note);
        AlertDialog noteDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // editIn returns the first EditText found in the note dialog's views.
        editIn(noteDialog.getWindow().getDecorView()).setText("Gate 3");
        tap(noteDialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Gate 3", title(R.id.note));

        assertEquals(View.VISIBLE, row(R.id.book_view).getVisibility());
        // Lets a second of delayed UI work run before the price is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("$60", text(R.id.book_view_price));
        click(R.id.book_view);
        // The result dialog is added asynchronously after the booking answer, so the test waits
        // for its tag.
        await("booked", () -> main.getSupportFragmentManager().findFragmentByTag(BookingResultDialogFragment.class.getName()) != null);
        View result = dialogView(main, BookingResultDialogFragment.class);
        assertEquals(View.VISIBLE, result.findViewById(R.id.text_is_booked).getVisibility());
        // A successful booking clears the dropoff.
        assertNull(selector.getDropoffAddress());
        result.findViewById(R.id.share_button).performClick();
        // Sharing starts a chooser, and the shared text is in the intent that the chooser wraps.
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("My ride picks me up at 350 5th Avenue, New York on "));

        // The rides list loads from the server, so the wait confirms the booking was stored there.
        RecyclerView rides = launch(MyRidesActivity.class, null).findViewById(R.id.table);
        await("my rides", () -> rides.getAdapter().getItemCount() == 1);
        assertEquals("350 5th Avenue", text(rowOf(rides, 0), R.id.pickup_label));
    }

    @Test
    public void stopsEditedAndDeletedInManageStopsRepriceOnReturn() throws Exception {
        MainActivity main = start("john", "secret1");
        // This user starts with no pickup, unlike the location-based test.
        assertNull(selector.getPickupAddress());
        fragment.addressSelected(SelectLocationMode.Pickup, place("p1"));
        fragment.addressSelected(SelectLocationMode.Dropoff, place("p5"));
        fragment.addressSelected(SelectLocationMode.Stop, place("p2"));
        // The two stops are kept in the order they were added.
        fragment.addressSelected(SelectLocationMode.Stop, place("p3"));
        assertEquals("2 stops", text(R.id.stops_button));
        pickTime();
        await("prices", () -> row(R.id.vehicle).isClickable());
        click(R.id.vehicle);
        choose(0);
        VehicleTypeWithRate twoStops = awaitNewRate(selector.getVehicleType());
        click(R.id.payment);
        await("payment types", () -> ShadowDialog.getLatestDialog().isShowing());
        choose(0);
        awaitNewRate(twoStops);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The price shown for two stops, read after a second of delayed updates.
        assertEquals("$56", text(R.id.book_view_price));

        // Android pauses the booking screen while the stops screen covers it.
        ActivityController<MainActivity> mainController = controllerOf(main);
        click(R.id.stops_button);
        // Pausing comes after the click and before the stops screen starts, the order Android uses
        // when one screen covers another.
        mainController.pause();
        ManageStopsActivity manage = follow(main, ManageStopsActivity.class);
        RecyclerView table = manage.findViewById(R.id.stops_table);
        ManageStopsFragment stops = (ManageStopsFragment) manage.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);

        tap(rowOf(table, 0).findViewById(R.id.more_options));
        // Edit (0) starts the picker with the stop's street as its initial search.
        choose(0);
        assertEquals("4 Pennsylvania Plaza", shadowOf(manage).getNextStartedActivity().getStringExtra(SelectLocationActivity.INITIAL_SEARCH_KEY));
        // The edited stop replaces the old one at the same position in the selector's list.
        stops.addressSelected(SelectLocationMode.Stop, place("p4"));
        // the edited stop keeps its place in the route
        assertEquals("233 Broadway", selector.getStops()[0].street);
        assertEquals("1564 Broadway", selector.getStops()[1].street);

        // The screen turns with the second stop's options open; Delete is chosen after.
        tap(rowOf(table, 1).findViewById(R.id.more_options));
        // The recreate happens with the options dialog open, and choose then reads that same
        // dialog.
        manage = controllerOf(manage).recreate().get();
        table = manage.findViewById(R.id.stops_table);
        assertEquals("233 Broadway", text(rowOf(table, 0), R.id.subtitle));
        // Delete (1) removes the second stop from both this list and the selector's list.
        choose(1);
        assertEquals(1, selector.getStops().length);
        assertEquals("233 Broadway", selector.getStops()[0].street);
        assertEquals("1 stop", text(R.id.stops_button));
        // Lays the list out again, so the child count reflects the one row that is left.
        rowOf(table, 0);
        assertEquals(1, table.getChildCount());

        tap(manage.findViewById(R.id.back_button));
        assertTrue(manage.isFinishing());
        // Resuming the booking screen is what brings the stop change into a new rate lookup, which
        // is awaited next.
        mainController.resume();
        awaitNewRate(selector.getVehicleType());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the chosen vehicle's price for the trip with the one stop left
        assertEquals("$71", text(R.id.book_view_price));
        assertTrue(row(R.id.book_view).isClickable());
    }

    @Test
    public void stopsChangedWithNoBookingScreenStillShowInTheList() throws Exception {
        // Clearing the weak instance leaves the stops screen with no booking screen to update.
        MainFragment.WEAK_INSTANCE = new WeakReference<>(null);
        ManageStopsActivity manage = launch(ManageStopsActivity.class, new Intent(App.getContext(), ManageStopsActivity.class)
                .putExtra(ManageStopsActivity.STOPS_ADDRESS_ARRAY_KEY, new Address[]{place("p2")}));
        RecyclerView table = manage.findViewById(R.id.stops_table);
        ((ManageStopsFragment) manage.getSupportFragmentManager().findFragmentById(R.id.fragment_holder))
                .addressSelected(SelectLocationMode.Stop, place("p3"));
        // A stop added in the stops screen goes to the end, at row 1.
        assertEquals("1564 Broadway", text(rowOf(table, 1), R.id.subtitle));
        tap(rowOf(table, 0).findViewById(R.id.more_options));
        choose(1);
        // After row 0 is deleted, the added stop moves up to row 0.
        assertEquals("1564 Broadway", text(rowOf(table, 0), R.id.subtitle));
        assertEquals(1, table.getChildCount());
    }

    @Test
    public void failedRateLookupShowsTheServersMessage() throws Exception {
        start("john", "secret1");
        // A stored address with an address line but no coordinates. Its rate lookup fails, and the
        // server's message is shown in an alert.
        fragment.addressSelected(SelectLocationMode.Pickup, new StoredAddress("{\"address\": {\"address_line1\": \"1 Nowhere Lane\"}}"));
        fragment.addressSelected(SelectLocationMode.Dropoff, place("p5"));
        pickTime();
        assertEquals("Please choose a pickup address with a location.", alertMessage());
        // With no rate, the book button stays hidden.
        assertEquals(View.GONE, row(R.id.book_view).getVisibility());
    }

    private MainActivity start(String username, String password) {
        MainActivity main = signIn(username, password);
        // The fragment is reached through its weak instance, which must still be set once sign-in
        // returns.
        fragment = MainFragment.WEAK_INSTANCE.get();
        selector = (BookingSelectorFragment) fragment.getChildFragmentManager().findFragmentById(R.id.booking_selector_holder);
        return main;
    }

    /** A place as the place-picking screen builds it, from the server's place details. */
    private static PoiAddress place(String id) throws Exception {
        // Same host and path as GetGooglePlaceDetails, so the PoiAddress matches what the app
        // builds.
        URL url = new URL(ConfigUtils.getInstance().getGoogleBaseUrl() + "/maps/api/place/details/json?placeid=" + id);
        try (InputStream in = url.openStream()) {
            return new PoiAddress(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Picks a pickup time three days from now at 10:30 in the date picker, then the time picker. */
    private void pickTime() {
        click(R.id.time);
        // A day three days ahead keeps 10:30 in the future whatever the current time is.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.DATE is the day of the month, and the month stays zero-based as updateDate
        // expects.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        tap(date.getButton(DatePickerDialog.BUTTON_POSITIVE));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        tap(time.getButton(TimePickerDialog.BUTTON_POSITIVE));
    }

    private static View dialogView(MainActivity main, Class<? extends DialogFragment> type) {
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(type.getName())).getView();
    }

    private View row(int id) {
        // The rows live in the selector fragment's view, not in the activity's own layout.
        return selector.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) row(id)).getText().toString();
    }

    private String title(int rowId) {
        return ((TextView) row(rowId).findViewById(R.id.title)).getText().toString();
    }

    private void click(int id) {
        tap(row(id));
    }

    private static void tap(View view) {
        view.performClick();
        // Runs what the click posted, such as showing a dialog, before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each rate lookup's answer gives the chosen vehicle a new price object. */
    private VehicleTypeWithRate awaitNewRate(VehicleTypeWithRate before) {
        // The comparison is by identity, so even an answer with an equal price counts as new.
        await("a new rate", () -> selector.getVehicleType() != before);
        return selector.getVehicleType();
    }

    private static EditText editIn(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Searches children depth-first and returns the first EditText. It returns null when there
        // is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ListView items() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Taps a row of the list dialog shown last; what the tap starts is left to run. */
    private void choose(int position) {
        ListView list = items();
        // The item view comes from the adapter, so the click handler receives a real row view. The
        // position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
