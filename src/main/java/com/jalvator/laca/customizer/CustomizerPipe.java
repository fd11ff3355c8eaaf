/*
 * Restyles a whole view tree from one shared ConfigUtils: the Activity and Fragment entry points
 * only pick a root view and hand it to the View overload. That overload colours the view by its
 * tag, then recurses into every child, so one call covers a whole screen.
 */
package com.jalvator.laca.customizer;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvator.laca.R;
import com.jalvator.laca.util.ConfigUtils;

/**
 * Applies the company's colours to every view tagged under R.id.customization_class: "label"
 * takes the text colour, "theme_text" the theme colour on text and "theme_background" the theme
 * colour as background.
 */
public class CustomizerPipe {

    public static void customize(Activity activity) {
        customize(activity.getWindow().getDecorView());
    }

    public static void customize(Fragment fragment) {
        // A fragment whose view has not been created yet, or has already been destroyed, is
        // skipped without error.
        if (fragment.getView() != null) {
            customize(fragment.getView());
        }
    }

    public static void customize(View view) {
        Object customizationClass = view.getTag(R.id.customization_class);
        ConfigUtils config = ConfigUtils.getInstance();
        // The two text-colour tags act only on a TextView, and any other view with those tags is
        // left as it is; theme_background applies to any view.
        if ("label".equals(customizationClass) && view instanceof TextView) {
            ((TextView) view).setTextColor(config.getTextColor());
        } else if ("theme_text".equals(customizationClass) && view instanceof TextView) {
            ((TextView) view).setTextColor(config.getThemeColor());
        } else if ("theme_background".equals(customizationClass)) {
            view.setBackgroundColor(config.getThemeColor());
        }

        // Children are visited whatever the parent's tag was, depth first and in child order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                customize(group.getChildAt(i));
            }
        }
    }
}
