package com.jalvator.laca.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens, which apply the company's look with CustomizerPipe once their views
 * exist.
 */
public abstract class CustomizableActivity extends AppCompatActivity {
}
