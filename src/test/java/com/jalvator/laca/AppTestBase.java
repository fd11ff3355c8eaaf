package com.jalvator.laca;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvator.laca.activities.MainActivity;
import com.jalvator.laca.activities.welcome.WelcomeActivity;
import com.jalvator.laca.model.locator.Data;
import com.jalvator.laca.util.AuthUtils;
import com.jalvator.laca.util.ConfigUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in server, reset to its seed data before each
 * test, with nobody signed in. Activities started here are closed after the test, so none stays
 * on the event bus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() {
        // The server listens where the app's setting points.
        System.setProperty("standin.port", String.valueOf(Uri.parse(ConfigUtils.getInstance().getApiBaseUrl()).getPort()));
        StandInServer.start();
        StandInServer.reset();
        AuthUtils.getInstance().reset();
        Data.username = null;
        Data.profile = null;
        Data.companyInfo = null;
        Data.companyConfig = null;
        Data.systemPreferences = null;
    }

    @After
    public void closeActivities() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already closed
            }
        }
    }

    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return start(activityClass, intent).get();
    }

    /**
     * Like launch, giving the controller, with which a test brings the screen back on top.
     */
    protected <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller;
    }

    /**
     * The controller of a screen started here, with which a test pauses it while another covers
     * it, as Android does.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> controllerOf(T activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError(activity + " was not started here");
    }

    /**
     * Starts the activity that the given one started last, as Android would.
     */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return launch(expected, intent);
    }

    /**
     * Runs the main looper until the condition holds, while the server answers on other threads.
     */
    protected static void await(String what, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs in on the welcome screen as a user would and returns the MainActivity it opens.
     */
    protected MainActivity signIn(String username, String password) {
        final WelcomeActivity welcome = launch(WelcomeActivity.class, null);
        ((EditText) welcome.findViewById(R.id.username)).setText(username);
        ((EditText) welcome.findViewById(R.id.password)).setText(password);
        welcome.findViewById(R.id.sign_in_button).performClick();
        await("sign-in", () -> welcome.isFinishing());
        return follow(welcome, MainActivity.class);
    }

    /**
     * Lays the list out on a phone-sized screen with the given row at the top; returns that row.
     */
    protected static View rowOf(RecyclerView table, int position) {
        table.scrollToPosition(position);
        table.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        table.layout(0, 0, 480, 800);
        return table.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Waits for an alert and gives its message.
     */
    protected static String alertMessage() {
        await("an alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    protected MainActivity signIn() {
        return signIn("john", "secret1");
    }
}
