package com.jalvator.laca.activities.main;

import com.jalvator.laca.activities.CustomizableActivity;

// SKELETON: to be written in full (issue 6).
public class LookupAirlineActivity extends CustomizableActivity {
}
