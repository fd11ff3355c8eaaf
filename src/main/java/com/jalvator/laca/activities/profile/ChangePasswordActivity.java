/*
 * The save button shows the progress bar and sends ChangePassword with both fields' text. Either
 * the success or the ApiFailure handler then hides the progress bar: success closes the screen,
 * and failure shows the server's message and leaves the fields as typed so the user can retry. The
 * handlers are registered only while the activity is resumed.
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
import com.jalvator.laca.networking.ChangePassword;
import com.jalvator.laca.networking.events.EventBus;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.squareup.otto.Subscribe;

/**
 * Changes the signed-in user's password and closes; the server's refusal, e.g. a wrong current
 * password, is shown in an alert.
 */
public class ChangePasswordActivity extends BaseDrawerActivity {

    private EditText currentPasswordField;
    private EditText newPasswordField;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Both fields are read only when save is pressed.
        currentPasswordField = (EditText) findViewById(R.id.current_password);
        newPasswordField = (EditText) findViewById(R.id.new_password);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves without sending anything.
                onBackPressed();
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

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
        // The progress bar stays up until one of the two handlers below hides it.
        showProgressBar();
        // The passwords are sent untrimmed, so leading or trailing spaces are part of them.
        new ChangePassword(currentPasswordField.getText().toString(), newPasswordField.getText().toString()).execute();
    }

    @Subscribe
    public void on(NetworkingEvents.ChangePasswordSuccess message) {
        hideProgressBar();
        // Closes at once; no confirmation is shown here.
        finish();
    }

    @Subscribe
    public void on(NetworkingEvents.ApiFailure message) {
        hideProgressBar();
        // The alert's text is the failure message taken from the event.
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
