package com.jalvator.laca.activities.interfaces;

/**
 * Implemented by screens with a side menu, so that their fragments can open and close it.
 */
public interface TogglesDrawer {
    void openDrawer();

    void closeDrawer();

    void toggleDrawer();
}
