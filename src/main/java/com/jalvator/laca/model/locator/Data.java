/*
 * Static, public, mutable holders for session-wide data. Each field stays null until some code
 * assigns it, and every screen reads the same values.
 */
package com.jalvator.laca.model.locator;

import com.jalvator.laca.model.CompanyConfig;
import com.jalvator.laca.model.CompanyInfo;
import com.jalvator.laca.model.Profile;
import com.jalvator.laca.model.SystemPreferences;

/**
 * The signed-in user's and the company's data, loaded at sign-in and shared by every screen.
 */
public class Data {
    public static String username;
    public static Profile profile;
    public static CompanyInfo companyInfo;
    public static CompanyConfig companyConfig;
    public static SystemPreferences systemPreferences;

    /**
     * Falls back to an empty string when no profile is loaded or it lacks a first name, so callers
     * can concatenate it without null checks.
     */
    public static String getProfileFirstName() {
        return profile != null && profile.firstName != null ? profile.firstName : "";
    }

    /**
     * Uses the same empty-string fallback for the last name.
     */
    public static String getProfileLastName() {
        return profile != null && profile.lastName != null ? profile.lastName : "";
    }
}
