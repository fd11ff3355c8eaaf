/*
 * Supplies the company alias, the API and Google base URLs, and the text and theme colours from
 * app resources. Every getter reads through the app's context on each call, so nothing is cached
 * and the single instance holds no state.
 */
package com.jalvator.laca.util;

import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;

import com.jalvator.laca.App;
import com.jalvator.laca.R;

/**
 * The app's settings, read from its resources: the company alias, the API base URLs and the
 * company's colours.
 */
public class ConfigUtils {
    private static ConfigUtils instance;

    public static ConfigUtils getInstance() {
        // Created lazily with no locking. Because the class keeps no fields, two racing instances
        // would behave the same.
        if (instance == null) {
            instance = new ConfigUtils();
        }
        return instance;
    }

    public String getCompanyAlias() {
        return App.getContext().getString(R.string.company_alias);
    }

    public String getApiBaseUrl() {
        return App.getContext().getString(R.string.api_base_url);
    }

    public String getGoogleBaseUrl() {
        return App.getContext().getString(R.string.google_base_url);
    }

    public int getTextColor() {
        return getColor(R.color.text_color);
    }

    public int getThemeColor() {
        return getColor(R.color.theme_color);
    }

    /**
     * Static, so callers with any colour resource can use it without the instance. ContextCompat
     * resolves the colour against the app context.
     */
    public static int getColor(@ColorRes int colorRes) {
        return ContextCompat.getColor(App.getContext(), colorRes);
    }
}
