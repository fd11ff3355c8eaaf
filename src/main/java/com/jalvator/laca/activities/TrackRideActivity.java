package com.jalvator.laca.activities;

import com.jalvator.laca.activities.CustomizableActivity;

// SKELETON: to be written in full.
public class TrackRideActivity extends CustomizableActivity {
}
