/*
 * Shows the profile layout as a drawer screen: onCreate sets the layout and then has
 * CustomizerPipe restyle it, and the two overrides return the drawer layout and drawer view found
 * in that layout.
 */
package com.jalvator.laca.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.jalvator.laca.R;
import com.jalvator.laca.customizer.CustomizerPipe;

/**
 * Drawer activity for the user's profile; it uses the same drawer ids as MainActivity.
 */
public class MyProfileActivity extends BaseDrawerActivity {

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_profile);
        // Comes after setContentView, as the customizer works on views that already exist.
        CustomizerPipe.customize(this);
    }

    @Override protected DrawerLayout findDrawerLayout() {
        return (DrawerLayout) findViewById(R.id.navigation_drawer);
    }

    @Override protected View findDrawer() {
        return findViewById(R.id.drawer_view);
    }
}
