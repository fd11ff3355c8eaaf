/*
 * Checks sign-in. Without a profile MainActivity finishes and hands over to WelcomeActivity; a
 * successful sign-in fills the static Data and SettingsUtils state; a rejected password shows the
 * server's message and leaves Data.profile null.
 */
package com.jalvator.laca;

import android.widget.EditText;

import com.jalvator.laca.activities.MainActivity;
import com.jalvator.laca.activities.welcome.WelcomeActivity;
import com.jalvator.laca.model.locator.Data;
import com.jalvator.laca.util.SettingsUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTestBase {

    @Test
    public void startWithoutProfileOpensWelcome() {
        MainActivity main = launch(MainActivity.class, null);
        // Finishing at once is how MainActivity redirects when nobody is signed in.
        assertTrue(main.isFinishing());
        follow(main, WelcomeActivity.class);
    }

    @Test
    public void signInLoadsProfileAndCompany() {
        MainActivity main = signIn();
        assertFalse(main.isFinishing());
        assertEquals("Smith", Data.getProfileLastName());
        assertEquals("Jalvator Car Service", Data.companyInfo.name);
        assertEquals("USD", Data.companyConfig.currencyCode);
        assertTrue(Data.systemPreferences.ores.cancelAndModifyReservationAllowed);
        assertEquals("john", SettingsUtils.getLastUsername());
        assertNotNull(SettingsUtils.getLastAuthData().token);
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        final WelcomeActivity welcome = launch(WelcomeActivity.class, null);
        ((EditText) welcome.findViewById(R.id.username)).setText("john");
        ((EditText) welcome.findViewById(R.id.password)).setText("wrong");
        welcome.findViewById(R.id.sign_in_button).performClick();
        // The alert shows the server's 401 message verbatim, so this text must match the server's
        // wording exactly.
        assertEquals("The user name or password is incorrect.", alertMessage());
        assertFalse(welcome.isFinishing());
        assertEquals(null, Data.profile);
    }
}
