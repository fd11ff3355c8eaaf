/*
 * Fills four fields from Data.profile and, on save, sends their trimmed text with EditProfile. On
 * success the returned profile replaces Data.profile before the screen closes, so screens that
 * read it later see the server's version. On ApiFailure the server's message is shown and the
 * typed values stay. The handlers are registered only while the activity is resumed.
 */
package com.jalvator.laca.activities.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;

import com.jalvator.laca.App;
import com.jalvator.laca.R;
import com.jalvator.laca.activities.BaseDrawerActivity;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.Profile;
import com.jalvator.laca.model.locator.Data;
import com.jalvator.laca.networking.EditProfile;
import com.jalvator.laca.networking.events.EventBus;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.squareup.otto.Subscribe;

/**
 * Edits the signed-in user's name, email and phone. The fields start from Data.profile; on save
 * the server's answer replaces Data.profile and the screen closes.
 */
public class EditProfileActivity extends BaseDrawerActivity {

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText phoneField;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        firstNameField = (EditText) findViewById(R.id.first_name);
        lastNameField = (EditText) findViewById(R.id.last_name);
        emailField = (EditText) findViewById(R.id.email);
        phoneField = (EditText) findViewById(R.id.phone);

        // Data.profile must be set before this screen opens; WelcomeActivity stores it after
        // sign-in.
        Profile profile = Data.profile;
        firstNameField.setText(profile.firstName);
        lastNameField.setText(profile.lastName);
        emailField.setText(profile.email);
        // The phone field shows and edits cellularPhone1.
        phoneField.setText(profile.cellularPhone1);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back discards the edits; Data.profile is unchanged.
                onBackPressed();
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Runs after the fields are filled and the listeners are set.
        CustomizerPipe.customize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Answers that arrive while the activity is paused are not delivered to its handlers.
        EventBus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    @App.IBAction
    private void save() {
        // The progress bar stays up until one of the two handlers hides it.
        showProgressBar();
        // Every value is trimmed. For example, " Ann " is sent as "Ann", and an all-blank field is
        // sent as an empty string.
        new EditProfile(firstNameField.getText().toString().trim(), lastNameField.getText().toString().trim(),
                emailField.getText().toString().trim(), phoneField.getText().toString().trim()).execute();
    }

    @Subscribe
    public void on(NetworkingEvents.EditProfileSuccess message) {
        hideProgressBar();
        // Stores the server's answer, not the typed values, so any change the server made is what
        // the app keeps.
        Data.profile = message.content;
        finish();
    }

    @Subscribe
    public void on(NetworkingEvents.ApiFailure message) {
        hideProgressBar();
        // The typed values stay in the fields so the user can correct them and save again.
        App.showAlertDialog(this, -1, message.content, R.string.ok);
    }

    /**
     * This screen has neither a drawer layout nor a drawer view.
     */
    @Override
    protected DrawerLayout findDrawerLayout() {
        return null;
    }

    @Override
    protected View findDrawer() {
        return null;
    }
}
