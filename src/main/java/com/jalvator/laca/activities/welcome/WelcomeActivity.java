/*
 * signIn sends SignIn with the trimmed username. On success the username and auth data are stored,
 * and four requests start (profile, company info, company config, system preferences); each answer
 * is stored in Data and counted down in pendingLoads. When the count reaches zero, MainActivity
 * starts and this screen finishes. Any ApiFailure hides the progress bar and shows the server's
 * message. The handlers are registered only while the activity is resumed.
 */
package com.jalvator.laca.activities.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;

import com.jalvator.laca.App;
import com.jalvator.laca.R;
import com.jalvator.laca.activities.BaseDrawerActivity;
import com.jalvator.laca.activities.MainActivity;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.locator.Data;
import com.jalvator.laca.networking.GetCompanyConfig;
import com.jalvator.laca.networking.GetCompanyInfo;
import com.jalvator.laca.networking.GetProfile;
import com.jalvator.laca.networking.GetSystemPreferences;
import com.jalvator.laca.networking.SignIn;
import com.jalvator.laca.networking.events.EventBus;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.util.AuthUtils;
import com.jalvator.laca.util.SettingsUtils;
import com.squareup.otto.Subscribe;

/**
 * Sign in: the token is kept, then the profile and the company's data are loaded into Data, and
 * MainActivity opens once all four have arrived.
 */
public class WelcomeActivity extends BaseDrawerActivity {

    private EditText usernameField;
    private EditText passwordField;
    /**
     * Kept from signIn so the success handler stores the name that was actually sent, even if the
     * field has changed since.
     */
    private String username;
    /**
     * Counts the loads still outstanding after sign-in, starting at 4.
     */
    private int pendingLoads;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        // Pre-fills the field with the last signed-in username saved by SettingsUtils.
        usernameField.setText(SettingsUtils.getLastUsername());

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        CustomizerPipe.customize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    @App.IBAction
    private void signIn() {
        // The username is trimmed, but the password is sent exactly as typed.
        username = usernameField.getText().toString().trim();
        showProgressBar();
        new SignIn(username, passwordField.getText().toString()).execute();
    }

    @Subscribe
    public void on(NetworkingEvents.SignInSuccess message) {
        // The username and auth data are stored before the four loads start.
        Data.username = username;
        AuthUtils.getInstance().setAuthData(message.content);
        SettingsUtils.setLastUsername(username);

        // Set before any request starts. Each success handler subtracts one, so after three
        // answers, in any order, the count is 1.
        pendingLoads = 4;
        new GetProfile().execute();
        new GetCompanyInfo().execute();
        new GetCompanyConfig().execute();
        new GetSystemPreferences().execute();
    }

    @Subscribe
    public void on(NetworkingEvents.ProfileSuccess message) {
        Data.profile = message.content;
        loaded();
    }

    @Subscribe
    public void on(NetworkingEvents.CompanyInfoSuccess message) {
        Data.companyInfo = message.content;
        loaded();
    }

    @Subscribe
    public void on(NetworkingEvents.CompanyConfigSuccess message) {
        Data.companyConfig = message.content;
        loaded();
    }

    @Subscribe
    public void on(NetworkingEvents.SystemPreferencesSuccess message) {
        Data.systemPreferences = message.content;
        loaded();
    }

    @Subscribe
    public void on(NetworkingEvents.ApiFailure message) {
        // This handles a failure from sign-in or from any of the four loads.
        hideProgressBar();
        App.showAlertDialog(this, -1, message.content, R.string.ok);
    }

    private void loaded() {
        pendingLoads--;
        // The screen moves on only when all four answers are in. For example, the fourth answer
        // brings the count from 1 to 0.
        if (pendingLoads == 0) {
            hideProgressBar();
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes the sign-in screen, so back from MainActivity does not return to
            // it.
            finish();
        }
    }

    @Override
    protected DrawerLayout findDrawerLayout() {
        return null;
    }

    @Override
    protected View findDrawer() {
        return null;
    }
}
