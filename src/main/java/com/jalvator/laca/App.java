package com.jalvator.laca;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.jalvator.laca.util.ConfigUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The application, and helpers shared by every screen.
 */
public class App extends Application {
    private static Context context;

    /**
     * Marks a method that runs in answer to a tap.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.METHOD)
    public @interface IBAction {
    }

    /**
     * Runs when a view animation ends.
     */
    public interface AnimationEndCallback extends Runnable {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Ten digits, with or without a leading 1, read as a North American number, e.g.
     * "2125550147" gives "(212) 555-0147"; anything else is returned as given.
     */
    public static String formatPhoneNumber(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        if (digits.length() != 10) {
            return phone;
        }
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    /**
     * Opens the dialer with the number; false when nothing can dial.
     */
    public static boolean callNumber(Activity activity, String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * A title of -1 shows none.
     */
    public static void showAlertDialog(Activity activity, int titleRes, int messageRes, int buttonRes) {
        showAlertDialog(activity, titleRes == -1 ? null : activity.getString(titleRes),
                activity.getString(messageRes), activity.getString(buttonRes));
    }

    public static void showAlertDialog(Activity activity, int titleRes, String message, int buttonRes) {
        showAlertDialog(activity, titleRes == -1 ? null : activity.getString(titleRes),
                message, activity.getString(buttonRes));
    }

    /**
     * A null title shows none; the button only closes the dialog.
     */
    public static void showAlertDialog(Activity activity, String title, String message, String button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(getSpannedWithColor(title, ConfigUtils.getInstance().getThemeColor()));
        }
        builder.setMessage(message);
        builder.setPositiveButton(button, null);
        showCustomizedAlertDialog(activity, builder.create());
    }

    /**
     * Shows the dialog with its buttons in the company's theme colour.
     */
    public static void showCustomizedAlertDialog(Activity activity, AlertDialog dialog) {
        if (activity.isFinishing()) {
            return;
        }
        dialog.show();
        int color = ConfigUtils.getInstance().getThemeColor();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }

    public static Spanned getSpannedWithColor(String text, int color) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Focuses the view and brings up the keyboard as a tap on it would, once it is laid out.
     */
    public static void showSoftKeyboardBySimulatingTouchEvent(final View view) {
        view.post(new Runnable() {
            @Override
            public void run() {
                long time = SystemClock.uptimeMillis();
                float x = view.getWidth() / 2f;
                float y = view.getHeight() / 2f;
                MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
                MotionEvent up = MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0);
                view.dispatchTouchEvent(down);
                view.dispatchTouchEvent(up);
                down.recycle();
                up.recycle();
            }
        });
    }
}
