/*
 * Robolectric tests of the ride screens: the My rides list and its paging, the empty view, ride
 * details with their cancel and call actions, tracking an in-progress ride, and ride history.
 * Rides come from seeded reservations, plus twenty more booked by bookTwentyRides when a second
 * page is needed. Tests poll with await for counts and texts that arrive after network calls.
 * details and confirm share the path to a ride's action: details opens the screen by reservation
 * id and waits for the button text, and confirm taps it and accepts the alert.
 */
package com.jalvator.laca;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.jalvator.laca.activities.MainActivity;
import com.jalvator.laca.activities.MyRidesActivity;
import com.jalvator.laca.activities.RideDetailsActivity;
import com.jalvator.laca.activities.TrackRideActivity;
import com.jalvator.laca.activities.main.dialogs.BookingResultDialogFragment;
import com.jalvator.laca.activities.profile.RideHistoryActivity;
import com.jalvator.laca.model.Address;
import com.jalvator.laca.networking.BookReservation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RidesTest extends AppTestBase {

    /**
     * Rows load later, so callers await an item count before reading any.
     */
    private RecyclerView myRides() {
        MyRidesActivity rides = launch(MyRidesActivity.class, new Intent(App.getContext(), MyRidesActivity.class));
        return (RecyclerView) rides.findViewById(R.id.table);
    }

    private static Address place(double lat, double lng) {
        // Built from an empty JSON object, then given only the fields a booking here needs: a
        // street and coordinates.
        Address a = new Address("{}");
        a.street = "1 Test Street";
        a.latitude = lat;
        a.longitude = lng;
        return a;
    }

    /** Books 20 rides more than a week ahead, after the seed rides: a page's worth. */
    private static void bookTwentyRides() {
        // A one-element array lets the anonymous callbacks raise a count that the enclosing method
        // reads; a plain local could not be changed from inside them.
        final int[] booked = {0};
        for (int i = 0; i < 20; i++) {
            // Ride i is set 200 + i hours ahead, so the twenty rides run from 200 to 219 hours
            // out, an hour apart, all beyond 168 hours.
            new BookReservation(place(40.75, -73.99), null, null, place(40.76, -73.98), null, null, new Address[0],
                    new Date(System.currentTimeMillis() + (200 + i) * 3600000L), null, 1, 1, -1, "") {
                @Override
                public void success(String response) {
                    booked[0]++;
                }
            }.execute();
        }
        // Only success callbacks raise the count, so a booking that fails keeps this wait from
        // ever passing.
        await("bookings", () -> booked[0] == 20);
    }

    @Test
    public void myRidesListsInProgressThenUpcomingAndPages() {
        signIn();
        bookTwentyRides();

        final RecyclerView table = myRides();
        // With 4 seeded rides and 20 booked, 24 exist; the first page holds 21 of them.
        await("first page", () -> table.getAdapter().getItemCount() == 21);
        // in progress first, then upcoming soonest first
        String[] expected = {"#10003", "#10006", "#10004", "#10005"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(rowOf(table, i), R.id.id_label));
        }
        // Binding the last loaded row, index 20, is what must fetch the next page, bringing the
        // rest: 21 + 3 = 24.
        rowOf(table, 20);
        await("second page", () -> table.getAdapter().getItemCount() == 24);
    }

    @Test
    public void noRidesShowsEmptyViewThatOpensBooking() {
        // This account has no rides, so the list stays empty and the empty view appears instead.
        signIn("mary", "secret2");
        final MyRidesActivity rides = launch(MyRidesActivity.class, new Intent(App.getContext(), MyRidesActivity.class));
        final View empty = rides.findViewById(R.id.no_rides_holder);
        await("no rides", () -> empty.getVisibility() == View.VISIBLE);
        empty.findViewById(R.id.make_a_reservation_button).performClick();
        follow(rides, MainActivity.class);
        assertTrue(rides.isFinishing());
    }

    @Test
    public void rowOpensDetailsWithEveryCell() {
        signIn();
        final RecyclerView table = myRides();
        // Without extra bookings, the 4 seeded rides fit on one page.
        await("rides", () -> table.getAdapter().getItemCount() == 4);
        View row = rowOf(table, 2);
        // The row's price is kept to compare with the details, since its formatted value is not
        // fixed by this test.
        String price = text(row, R.id.price_label);
        row.performClick();
        final RideDetailsActivity details = follow((Activity) table.getContext(), RideDetailsActivity.class);
        // The price label turning visible marks the details as loaded; every other cell is read
        // after it.
        await("details", () -> details.findViewById(R.id.price_label).getVisibility() == View.VISIBLE);
        assertEquals("#10004", text(details, R.id.header));
        assertEquals("1564 Broadway", text(details, R.id.pickup_title));
        assertEquals("New York", text(details, R.id.pickup_subtitle));
        assertEquals("4 Pennsylvania Plaza", text(((ViewGroup) details.findViewById(R.id.stops_holder)).getChildAt(0), R.id.title));
        assertEquals("LaGuardia Airport", text(details, R.id.dropoff_title));
        assertEquals("Sedan", text(details, R.id.vehicle_title));
        assertEquals("Visa", text(details, R.id.payment_title));
        assertEquals("Two large suitcases", text(details, R.id.note_text));
        assertEquals(price, text(details, R.id.price_label));
        // The time is matched by pattern, e.g. Mar 14 @ 9:30AM, because its text depends on the
        // clock and the time zone.
        assertTrue(text(details, R.id.time_title).matches("\\w{3} \\d+ @ \\d+:\\d\\d[AP]M"));
    }

    private RideDetailsActivity details(int id, final String action) {
        // Waits until the action button shows the expected action, which shows both that the ride
        // has loaded and which action it offers.
        final RideDetailsActivity details = launch(RideDetailsActivity.class,
                new Intent(App.getContext(), RideDetailsActivity.class).putExtra("reservation id key", id));
        await("action", () -> action.equals(text(details, R.id.action_button_text)));
        return details;
    }

    /**
     * Taps the action, accepts the alert with its positive button, then idles the main looper so
     * the work the acceptance posts runs before the caller checks.
     */
    private static void confirm(RideDetailsActivity details) {
        details.findViewById(R.id.action_button_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancelFarRideShowsResultAndMyRidesShowsItGoneOnReturn() {
        signIn();
        bookTwentyRides();
        // A controller lets the list be paused and resumed by hand around the details screen.
        ActivityController<MyRidesActivity> rides = start(MyRidesActivity.class, new Intent(App.getContext(), MyRidesActivity.class));
        final RecyclerView table = (RecyclerView) rides.get().findViewById(R.id.table);
        await("rides", () -> table.getAdapter().getItemCount() == 21);
        // Row 2 is the third ride in the list's order, the soonest upcoming one that shows Cancel.
        rowOf(table, 2).performClick();
        // Android pauses My rides while the details cover it.
        rides.pause();
        final RideDetailsActivity details = follow(rides.get(), RideDetailsActivity.class);
        await("action", () -> "Cancel".equals(text(details, R.id.action_button_text)));
        confirm(details);
        final String tag = BookingResultDialogFragment.class.getName();
        // The result is a dialog fragment found by its class name tag; it appears only after the
        // cancel request returns.
        await("result", () -> details.getSupportFragmentManager().findFragmentByTag(tag) != null);
        View result = ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        assertEquals(View.VISIBLE, result.findViewById(R.id.text_is_canceled).getVisibility());
        result.findViewById(R.id.close_button).performClick();
        await("closed", details::isFinishing);

        rides.resume();
        // After resume the first page reloads. The wait also requires row 2 to have changed, so a
        // stale list of the same size does not pass.
        await("first page again", () -> table.getAdapter().getItemCount() == 21 && !"#10004".equals(text(rowOf(table, 2), R.id.id_label)));
        rowOf(table, 20);
        // With one ride gone, the two pages hold 23 rides instead of 24.
        await("second page", () -> table.getAdapter().getItemCount() == 23);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 23; i++) {
            ids.add(text(rowOf(table, i), R.id.id_label));
        }
        // Twenty-three distinct ids show that no ride repeats between the reloaded first page and
        // the second page, and the cancelled one is absent.
        assertEquals(23, ids.size());
        assertFalse(ids.contains("#10004"));
    }

    @Test
    public void cancelResultOutlivesATurnAndClosesItselfWhileAway() {
        signIn();
        ActivityController<RideDetailsActivity> controller = Robolectric.buildActivity(RideDetailsActivity.class,
                new Intent(App.getContext(), RideDetailsActivity.class).putExtra("reservation id key", 5)).create().start().resume();
        // tapped before the details have come
        controller.get().findViewById(R.id.price_details).performClick();
        // Made visible only after the early tap, so that tap reaches a screen that has not yet
        // shown.
        controller.visible();
        await("action", () -> "Cancel".equals(text(controller.get(), R.id.action_button_text)));
        confirm(controller.get());
        final String tag = BookingResultDialogFragment.class.getName();
        await("result", () -> controller.get().getSupportFragmentManager().findFragmentByTag(tag) != null);
        // recreate() yields a new activity instance, so the dialog is looked up again in its
        // fragment manager.
        RideDetailsActivity details = controller.recreate().get();
        View result = ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        assertEquals(View.VISIBLE, result.findViewById(R.id.text_is_canceled).getVisibility());
        // the user leaves the app before the result closes itself
        controller.pause().saveInstanceState(new Bundle()).stop();
        // Five seconds of looper time pass while the screen is stopped and its state saved; the
        // dialog must still go away by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(details.getSupportFragmentManager().findFragmentByTag(tag));
    }

    @Test
    public void closeRideCallsTheCompany() {
        signIn();
        RideDetailsActivity details = details(6, "Call");
        confirm(details);
        assertEquals("This device cannot make phone calls.", ShadowToast.getTextOfLatestToast());

        // The filter matches ACTION_DIAL with the default category and the tel scheme, so the
        // second tap's intent resolves to this activity.
        ComponentName dialer = new ComponentName("com.example.dialer", "Dialer");
        shadowOf(details.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(details.getPackageManager()).addIntentFilterForActivity(dialer, filter);
        confirm(details);
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2125550100", dial.getDataString());
    }

    @Test
    public void inProgressRowOpensTrackingThatRefreshes() throws Exception {
        signIn();
        final RecyclerView table = myRides();
        await("rides", () -> table.getAdapter().getItemCount() == 4);
        rowOf(table, 0).performClick();
        Intent intent = shadowOf((Activity) table.getContext()).getNextStartedActivity();
        assertEquals(TrackRideActivity.class.getName(), intent.getComponent().getClassName());
        // a stale copy in the extras, which the refresh replaces
        JSONObject json = new JSONObject(intent.getStringExtra("reservation json key")).put("status", "on_location");
        intent.putExtra("reservation json key", json.toString());
        // shown from the extras before it resumes
        TrackRideActivity created = Robolectric.buildActivity(TrackRideActivity.class, intent).create().get();
        assertEquals("#10003", text(created, R.id.id_label));
        assertEquals("Your driver has arrived", text(created, R.id.state_label));
        assertEquals("55 Water Street", text(created, R.id.pickup_label));
        assertEquals("Grand Central Terminal", text(created, R.id.dropoff_label));
        // A second screen from the same intent resumes; the state label changing away from the
        // extras' text marks the refresh.
        final TrackRideActivity track = launch(TrackRideActivity.class, intent);
        await("refresh", () -> "Your driver is on the way".equals(text(track, R.id.state_label)));
        track.findViewById(R.id.back_button).performClick();
        assertTrue(track.isFinishing());
    }

    @Test
    public void historyListsCompletedRides() {
        signIn();
        RideHistoryActivity history = launch(RideHistoryActivity.class, new Intent(App.getContext(), RideHistoryActivity.class));
        final RecyclerView table = (RecyclerView) history.findViewById(R.id.table);
        // Only completed rides appear: the two seeded ones, in id order.
        await("history", () -> table.getAdapter().getItemCount() == 2);
        assertEquals("#10001", text(rowOf(table, 0), R.id.id_label));
        assertEquals("#10002", text(rowOf(table, 1), R.id.id_label));
    }

    @Test
    public void historyWithoutRidesShowsEmptyView() {
        // An account with no rides, so history shows its empty view.
        signIn("mary", "secret2");
        RideHistoryActivity history = launch(RideHistoryActivity.class, new Intent(App.getContext(), RideHistoryActivity.class));
        final View empty = history.findViewById(R.id.no_rides_holder);
        await("no rides", () -> empty.getVisibility() == View.VISIBLE);
    }
}
