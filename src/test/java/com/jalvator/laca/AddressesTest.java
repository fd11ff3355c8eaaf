/*
 * Robolectric tests for the stored-addresses screen against the server's seed users. They cover
 * adding a home and then a favourite address, editing a row's place, and deleting rows, including
 * a delete chosen after the screen is recreated. open signs in and waits for the list. pick checks
 * that the place picker was started, then hands a place back through the picker's delegate. choose
 * taps an item in a row's actions dialog. The expected counts come from the seed data: one user
 * starts with no addresses and the other with two.
 */
package com.jalvator.laca;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvator.laca.activities.MyAddressesActivity;
import com.jalvator.laca.activities.main.SelectLocationActivity;
import com.jalvator.laca.activities.main.SelectLocationFragment.SelectLocationMode;
import com.jalvator.laca.model.PoiAddress;
import com.jalvator.laca.util.ConfigUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AddressesTest extends AppTestBase {
    /**
     * Both fields are reassigned after a recreate, because the old views belong to the destroyed
     * activity.
     */
    private MyAddressesActivity screen;
    private RecyclerView table;

    /**
     * Signs in and opens the stored addresses, once their progress bar (over the list) is gone.
     */
    private void open(String username, String password, int count) {
        signIn(username, password);
        screen = launch(MyAddressesActivity.class, null);
        table = screen.findViewById(R.id.table);
        // The progress view is taken as the second child of the content frame. Loading counts as
        // finished once it is GONE.
        View progress = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(1);
        await("the list", () -> {
            // Moves the main looper's clock forward by 100 ms on each round, so delayed posts run
            // too, not only the work that is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return progress.getVisibility() == View.GONE;
        });
        assertEquals(count, table.getAdapter().getItemCount());
    }

    private View row(int position) {
        return rowOf(table, position);
    }

    private String row(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Picks the place in the picker the screen opened, as SelectLocationFragment hands it over:
     * Google's place details read as a PoiAddress.
     */
    private void pick(String placeId) throws Exception {
        // getNextStartedActivity consumes the intent, so each pick checks the picker launch that
        // the last tap caused.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectLocationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("StoredAddress", intent.getStringExtra(SelectLocationActivity.MODE_KEY));
        // Uses the same host, path and parameter as GetGooglePlaceDetails, so the PoiAddress is
        // built from the same JSON the app would get.
        URL url = new URL(ConfigUtils.getInstance().getGoogleBaseUrl() + "/maps/api/place/details/json?placeid=" + placeId);
        // With \A as the delimiter, next() returns the whole stream as a single token.
        try (Scanner details = new Scanner(url.openStream(), "UTF-8")) {
            // delegateWeakRef must still hold the screen's delegate; if it has been cleared, get()
            // returns null and this line fails.
            SelectLocationActivity.delegateWeakRef.get().addressSelected(SelectLocationMode.StoredAddress,
                    new PoiAddress(details.useDelimiter("\\A").next()));
        }
    }

    /**
     * Chooses Edit (0) or Delete (1) in a row's actions.
     */
    private void choose(int position, int action) {
        row(position).findViewById(R.id.more_options).performClick();
        // Lets the click's dialog show before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, action, action);
    }

    @Test
    public void addedHomeDisablesHome() throws Exception {
        open("mary", "secret2", 0);
        screen.findViewById(R.id.action_button).performClick();
        screen.findViewById(R.id.home_holder).performClick();
        pick("p1");
        await("the new address", () -> table.getAdapter().getItemCount() == 1);
        assertEquals("Home", row(0, R.id.type));
        assertEquals("Empire State Building", row(0, R.id.name));

        // Advances the clock a second so delayed UI work from the add can finish before the add
        // button is tapped again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.action_button).performClick();
        View home = screen.findViewById(R.id.home_holder);
        // With a home address already stored, the home choice is faded to 0.4, and tapping it
        // starts no picker.
        assertEquals(0.4f, home.getAlpha(), 0.01f);
        home.performClick();
        // Null means this tap started nothing, because the earlier pick already consumed the last
        // intent.
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.favourite_holder).performClick();
        pick("p3");
        await("the favourite", () -> table.getAdapter().getItemCount() == 2);
        assertEquals("Favourite", row(1, R.id.type));
    }

    @Test
    public void editedAddressShowsItsNewPlace() throws Exception {
        open("john", "secret1", 2);
        assertEquals("Gym", row(1, R.id.name));
        // Opens Edit (0) on the second row.
        choose(1, 0);
        pick("p3");
        // Waits on the row's name rather than the count, because an edit leaves the count at two.
        await("the edit", () -> "1564 Broadway".equals(row(1, R.id.name)));
        assertEquals("Favourite", row(1, R.id.type));
    }

    @Test
    public void deletedAddressIsGone() {
        open("john", "secret1", 2);
        // Deleting row 0 moves the former second row up to position 0.
        choose(0, 1);
        await("the deletion", () -> table.getAdapter().getItemCount() == 1);
        assertEquals("Gym", row(0, R.id.name));

        // The screen turns with the row's actions open; Delete is chosen after.
        row(0).findViewById(R.id.more_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate builds a new activity. The actions dialog opened before it is still what
        // ShadowDialog returns last.
        screen = controllerOf(screen).recreate().get();
        table = screen.findViewById(R.id.table);
        // The recreated screen loads its list again, and Delete is tapped only after that load.
        await("the list again", () -> table.getAdapter().getItemCount() == 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The count reaching zero shows that the delete chosen in the earlier dialog still reaches
        // the new screen's list.
        await("the second deletion", () -> table.getAdapter().getItemCount() == 0);
    }
}
