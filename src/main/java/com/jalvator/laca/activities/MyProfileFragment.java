/*
 * Profile screen that fills the name, phone and email labels from the shared Data.profile each
 * time it resumes, and opens the edit-profile, change-password and ride-history screens. Logout
 * clears the auth state along with the cached profile and company info, then finishes the hosting
 * activity.
 */
package com.jalvator.laca.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvator.laca.App;
import com.jalvator.laca.R;
import com.jalvator.laca.activities.interfaces.TogglesDrawer;
import com.jalvator.laca.activities.profile.ChangePasswordActivity;
import com.jalvator.laca.activities.profile.EditProfileActivity;
import com.jalvator.laca.activities.profile.RideHistoryActivity;
import com.jalvator.laca.model.Profile;
import com.jalvator.laca.model.locator.Data;
import com.jalvator.laca.networking.events.EventBus;
import com.jalvator.laca.util.AuthUtils;

public class MyProfileFragment extends Fragment {
    private TextView nameLabel;
    private TextView phoneLabel;
    private TextView emailLabel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameLabel = view.findViewById(R.id.name_label);
        phoneLabel = view.findViewById(R.id.phone_label);
        emailLabel = view.findViewById(R.id.email_label);

        view.findViewById(R.id.change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        view.findViewById(R.id.ride_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rideHistory();
            }
        });

        view.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        view.findViewById(R.id.side_menu_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof TogglesDrawer) {
                    ((TogglesDrawer)getActivity()).toggleDrawer();
                }
            }
        });

        view.findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editProfile();
            }
        });
    }

    private void prepareViews() {
        // When no profile is loaded, nothing is changed and the labels keep whatever the layout
        // gave them.
        Profile profile = Data.profile;
        if (profile != null) {
            String email = profile.email;
            // The phone comes from cellularPhone1. A null phone becomes an empty string before
            // formatting, so App.formatPhoneNumber always receives a non-null string, and a null
            // email is likewise shown as empty.
            String phone = null;
            if (profile.cellularPhone1 != null) {
                phone = profile.cellularPhone1;
            }
            if (phone == null) {
                phone = "";
            }
            if (email == null) {
                email = "";
            }

            phoneLabel.setText(App.formatPhoneNumber(phone));
            emailLabel.setText(email);

            // The trim drops the joining space when one part is empty; for example, "Ana" + " " +
            // "" is shown as "Ana".
            nameLabel.setText((Data.getProfileFirstName() + " " + Data.getProfileLastName()).trim());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.register(this);
        // Filling the labels here rather than in onViewCreated shows whatever Data.profile holds
        // each time the screen comes back to the foreground, such as after the edit screen closes.
        prepareViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    //region actions
    @App.IBAction
    public void editProfile() {
        Intent intent = new Intent(getActivity(), EditProfileActivity.class);
        startActivity(intent);
    }

    @App.IBAction
    public void changePassword() {
        Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
        startActivity(intent);
    }

    @App.IBAction
    public void rideHistory() {
        Intent intent = new Intent(getActivity(), RideHistoryActivity.class);
        startActivity(intent);
    }

    @App.IBAction
    public void logout() {
        // Resets the auth state before clearing the cached profile and company info, so nothing
        // from this account stays in Data. Finishing the activity then closes this screen.
        AuthUtils.getInstance().reset();
        Data.profile = null;
        Data.companyInfo = null;

        getActivity().finish();
    }
    //endregion
}
