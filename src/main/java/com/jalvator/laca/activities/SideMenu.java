package com.jalvator.laca.activities;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.jalvator.laca.R;

/**
 * The side menu in every drawer activity's drawer view: each item opens its screen and closes
 * the drawer.
 */
public class SideMenu {

    public static void attach(final BaseDrawerActivity activity, View drawer) {
        // BaseDrawerActivity forwards every drawer event to this listener.
        activity.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
        });

        bind(activity, drawer, R.id.menu_book_ride, MainActivity.class);
        bind(activity, drawer, R.id.menu_my_rides, MyRidesActivity.class);
        bind(activity, drawer, R.id.menu_my_addresses, MyAddressesActivity.class);
        bind(activity, drawer, R.id.menu_my_profile, MyProfileActivity.class);
    }

    /**
     * MainActivity stays at the bottom of the stack: it is brought back rather than started
     * again, and any other menu screen is closed as the next one opens.
     */
    private static void bind(final BaseDrawerActivity activity, View drawer, int itemId, final Class<?> screen) {
        drawer.findViewById(itemId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.closeDrawer();
                if (screen.isInstance(activity)) {
                    return;
                }
                Intent intent = new Intent(activity, screen);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                if (!(activity instanceof MainActivity)) {
                    activity.finish();
                }
            }
        });
    }
}
