/*
 * Robolectric tests of the signed-in account screens: the side menu's drawer, the profile labels,
 * editing the first name, changing the password and logging out. Each test signs in through the
 * shared base first. It then drives views by id with performClick and setText. Results that arrive
 * after network work are polled with await. Where a screen must be seen again after another one
 * finishes, the test holds an ActivityController and calls pause().resume() so that the screen's
 * resume work runs again.
 */
package com.jalvator.laca;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;

import com.jalvator.laca.activities.MainActivity;
import com.jalvator.laca.activities.MyAddressesActivity;
import com.jalvator.laca.activities.MyProfileActivity;
import com.jalvator.laca.activities.MyRidesActivity;
import com.jalvator.laca.activities.profile.ChangePasswordActivity;
import com.jalvator.laca.activities.profile.EditProfileActivity;
import com.jalvator.laca.activities.welcome.WelcomeActivity;
import com.jalvator.laca.model.locator.Data;
import com.jalvator.laca.util.AuthUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {
    /**
     * Casts to EditText, so the id must name an EditText or the cast throws ClassCastException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks the view, then lets the drawer's slide run to its end as the screen's frames would.
     */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // The clock moves first so that computeScroll on the next line finds the slide already
        // over; calling it earlier would leave the drawer part way open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.navigation_drawer).computeScroll();
        // Runs any task the finished slide posted before the caller inspects the drawer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when the layout reports its drawer_view child as open; both ids must exist on the
     * screen or the cast or call fails on null.
     */
    private static boolean menuOpen(Activity screen) {
        return ((DrawerLayout) screen.findViewById(R.id.navigation_drawer)).isDrawerOpen(screen.findViewById(R.id.drawer_view));
    }

    @Test
    public void sideMenuTogglesAndOpensEachScreen() {
        MainActivity main = signIn();
        click(main, R.id.side_menu_toggle);
        click(main, R.id.menu_my_addresses);
        // Leaving the main screen must not finish it, unlike the menu screens checked below, which
        // finish on each pick.
        assertFalse(main.isFinishing());
        Activity screen = follow(main, MyAddressesActivity.class);
        // items and next are parallel arrays: item i must lead to next.get(i), e.g. i = 1 picks
        // menu_my_rides and expects MyRidesActivity.
        int[] items = {R.id.menu_my_profile, R.id.menu_my_rides, R.id.menu_book_ride};
        List<Class<? extends Activity>> next = List.of(MyProfileActivity.class, MyRidesActivity.class, MainActivity.class);
        for (int i = 0; i < items.length; i++) {
            click(screen, R.id.side_menu_toggle);
            assertTrue(menuOpen(screen));
            click(screen, R.id.side_menu_toggle);
            assertFalse(menuOpen(screen));
            // Opened a third time so the menu item can be tapped.
            click(screen, R.id.side_menu_toggle);
            click(screen, items[i]);
            assertFalse(menuOpen(screen));
            assertTrue(screen.isFinishing());
            screen = follow(screen, next.get(i));
        }
    }

    @Test
    public void profileShowsNamePhoneAndEmail() {
        signIn();
        MyProfileActivity profile = launch(MyProfileActivity.class, null);
        assertEquals("John Smith", text(profile, R.id.name_label));
        assertEquals("(212) 555-0147", text(profile, R.id.phone_label));
        assertEquals("john@example.com", text(profile, R.id.email_label));
    }

    @Test
    public void editedNameShowsOnReturn() {
        signIn();
        // The controller keeps the profile screen so its return can be replayed after the edit
        // screen finishes.
        ActivityController<MyProfileActivity> profile = start(MyProfileActivity.class, null);
        profile.get().findViewById(R.id.action_button).performClick();
        EditProfileActivity edit = follow(profile.get(), EditProfileActivity.class);
        // The edit screen must start filled from the profile before one field is changed.
        assertEquals("john@example.com", text(edit, R.id.email));
        type(edit, R.id.first_name, "Johnny");
        edit.findViewById(R.id.save_button).performClick();
        // Saving completes later, so the test polls until the edit screen finishes rather than
        // asserting at once.
        await("the saved profile", edit::isFinishing);
        // Replaying pause and resume is what must refresh the label: the new first name with the
        // unchanged last name.
        profile.pause().resume();
        assertEquals("Johnny Smith", text(profile.get(), R.id.name_label));
    }

    @Test
    public void changedPasswordIsNeededAtNextSignIn() {
        signIn();
        MyProfileActivity profile = launch(MyProfileActivity.class, null);
        profile.findViewById(R.id.change_password).performClick();
        ChangePasswordActivity change = follow(profile, ChangePasswordActivity.class);
        type(change, R.id.current_password, "secret1");
        type(change, R.id.new_password, "secret9");
        change.findViewById(R.id.save_button).performClick();
        await("the change", change::isFinishing);

        WelcomeActivity welcome = launch(WelcomeActivity.class, null);
        type(welcome, R.id.password, "secret1");
        welcome.findViewById(R.id.sign_in_button).performClick();
        assertEquals("The user name or password is incorrect.", alertMessage());
        type(welcome, R.id.password, "secret9");
        welcome.findViewById(R.id.sign_in_button).performClick();
        await("sign-in", welcome::isFinishing);
    }

    @Test
    public void wrongCurrentPasswordShowsServerMessage() {
        signIn();
        ChangePasswordActivity change = launch(ChangePasswordActivity.class, null);
        type(change, R.id.current_password, "wrong");
        type(change, R.id.new_password, "secret9");
        change.findViewById(R.id.save_button).performClick();
        assertEquals("The current password is incorrect.", alertMessage());
        // A failed change must leave the screen open.
        assertFalse(change.isFinishing());
    }

    @Test
    public void logoutReturnsToWelcome() {
        // The token must be gone as soon as logout is tapped, while the cached profile is checked
        // only after the main screen has resumed and moved on to welcome.
        signIn();
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        main.get().findViewById(R.id.menu_my_profile).performClick();
        MyProfileActivity profile = follow(main.get(), MyProfileActivity.class);
        profile.findViewById(R.id.logout).performClick();
        assertTrue(profile.isFinishing());
        assertNull(AuthUtils.getInstance().getToken());
        main.pause().resume();
        follow(main.get(), WelcomeActivity.class);
        assertNull(Data.profile);
    }
}
