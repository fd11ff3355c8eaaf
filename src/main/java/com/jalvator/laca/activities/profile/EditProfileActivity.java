package com.jalvator.laca.activities.profile;

import com.jalvator.laca.activities.CustomizableActivity;

// SKELETON: to be written in full.
public class EditProfileActivity extends CustomizableActivity {
}
