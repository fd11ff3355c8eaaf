/*
 * Main drawer screen. After setting its layout it applies customization. Each time it resumes
 * without a profile, it replaces itself with the welcome screen.
 */
package com.jalvator.laca.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.jalvator.laca.R;
import com.jalvator.laca.activities.welcome.WelcomeActivity;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.locator.Data;

public class MainActivity extends BaseDrawerActivity {

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        CustomizerPipe.customize(this);
    }

    @Override public void onResume() {
        super.onResume();

        // Checked on every resume, not only at creation, so a profile that goes missing later also
        // leads to the welcome screen.
        if (Data.profile == null) {

            final Intent intent = new Intent(this, WelcomeActivity.class);
            // CLEAR_TASK with NEW_TASK empties the current task, so back from the welcome screen
            // cannot return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Found by BaseDrawerActivity's onStart after onCreate has set the layout.
     */
    @Override protected DrawerLayout findDrawerLayout() {
        return (DrawerLayout) findViewById(R.id.navigation_drawer);
    }

    @Override protected View findDrawer() {
        return findViewById(R.id.drawer_view);
    }
}
