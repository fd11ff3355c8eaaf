/*
 * Base for activities with a navigation drawer, plus static view-animation helpers that any screen
 * can call. On each onStart it caches display metrics once for dpToPx, asks the subclass for the
 * DrawerLayout and drawer view, and forwards drawer events to whatever listener setDrawerListener
 * last stored. The open, close, toggle and lock methods quietly do nothing when the subclass
 * supplied no DrawerLayout. Back presses pass through the registered BackInterceptors before the
 * default handling. A progress overlay is inflated on first use and faded in and out with showView
 * and hideView.
 */
package com.jalvator.laca.activities;

import android.support.annotation.LayoutRes;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.jalvator.laca.App;
import com.jalvator.laca.R;
import com.jalvator.laca.activities.interfaces.TogglesDrawer;

import java.util.ArrayList;
import java.util.List;

/**
 * Base Activity that shows a navigation drawer and exposes methods to
 * open, close and toggle the drawer.
 *
 */

public abstract class BaseDrawerActivity extends CustomizableActivity implements TogglesDrawer {

    /**
     * Static and shared by every instance; filled by the first onStart to run and never replaced.
     * dpToPx reads it, so it needs some drawer activity to have started first.
     */
    private static DisplayMetrics DISPLAY_METRICS;

    /**
     * Null until showProgressBar first inflates it; after that the same view is reused and only
     * faded in and out.
     */
    protected View progressBarView;
    /**
     * Set in each onStart from findDrawerLayout and may be null; every drawer method checks it
     * before using drawer.
     */
    protected DrawerLayout drawerLayout;
    protected View drawer;
    /**
     * Read at event time by the forwarding listener set up in onStart, so a listener stored after
     * onStart still receives later events.
     */
    private DrawerLayout.DrawerListener listener;

    /**
     * Asked in registration order on each back press; add keeps out duplicates.
     */
    protected List<BackInterceptor> backHandlers = new ArrayList<>();

    ///////////////////////////////////////////////////////////////////////////
    // BackInterceptor
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Handlers registered with #add() can consume back presses
     */
    public interface BackInterceptor {
        boolean backPressConsumed();
    }

    /**
     * With an empty list the default back handling runs; otherwise the first handler that consumes
     * the press stops the rest.
     */
    @Override public void onBackPressed() {
        boolean callSuper = true;

        for (final BackInterceptor handler : backHandlers) {
            // Once callSuper is false, && skips the call, so later handlers are not asked. With A
            // returning false, B true and C after them, A and B are asked, C is not, and super is
            // skipped. A handler must not add or remove interceptors here, because the ArrayList
            // for-each iterator fails on change.
            callSuper = callSuper && !handler.backPressConsumed();
        }

        if (callSuper) {
            super.onBackPressed();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    @Override protected void onStart() {
        super.onStart();

        // Cached only once per process, from the first activity's resources.
        if (DISPLAY_METRICS == null) {
            DISPLAY_METRICS = getResources().getDisplayMetrics();
        }

        drawerLayout = findDrawerLayout();

        if (drawerLayout != null) {
            // Each method passes the event straight on to the listener field.
            drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

                @Override public void onDrawerSlide(View drawerView, float slideOffset) {
                    listener.onDrawerSlide(drawerView, slideOffset);
                }

                @Override public void onDrawerOpened(View drawerView) {
                    listener.onDrawerOpened(drawerView);
                }

                @Override public void onDrawerClosed(View drawerView) {
                    listener.onDrawerClosed(drawerView);
                }

                @Override public void onDrawerStateChanged(int newState) {
                    listener.onDrawerStateChanged(newState);

                }
            });
        }

        drawer = findDrawer();
        // SideMenu.attach runs on every onStart, not only the first.
        if (drawer != null) {
            SideMenu.attach(this, drawer);
        }
    }

    /**
     * Called from onStart, after the subclass's onCreate has set its content view; returning null
     * turns the drawer methods into no-ops.
     */
    protected abstract DrawerLayout findDrawerLayout();
    protected abstract View findDrawer();



    ///////////////////////////////////////////////////////////////////////////
    // TogglesDrawer
    ///////////////////////////////////////////////////////////////////////////

    @Override public void openDrawer() {
        if (drawerLayout == null) {
            return;
        }

        // Opens only when it is closed, so repeated calls do nothing extra.
        if (!drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.openDrawer(drawer);
        }
    }

    @Override public void closeDrawer() {
        if (drawerLayout == null) {
            return;
        }

        if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.closeDrawer(drawer);
        }
    }

    @Override public void toggleDrawer() {
        if (drawerLayout == null) {
            return;
        }
        if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.closeDrawer(drawer);
        } else {
            drawerLayout.openDrawer(drawer);
        }
    }

    /**
     * Locks the drawer in its current state (open or closed)
     * to prevent gestures from opening or closing it.
     */
    public void lockDrawer() {

        if(drawerLayout == null) {
            return;
        }
        
        // The mode follows the current state: an open drawer becomes LOCK_MODE_LOCKED_OPEN, a
        // closed one LOCK_MODE_LOCKED_CLOSED.
        final int lockMode = drawerLayout.isDrawerOpen(drawer) ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        drawerLayout.setDrawerLockMode(lockMode);
    }

    /**
     * Unlocks the drawer to its default state. See #lockDrawer()
     * method to learn more.
     */
    public void unlockDrawer() {

        if (drawerLayout == null) {
            return;
        }

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void add(final BackInterceptor handler) {
        // contains uses equals, so a handler equal to one already registered is ignored.
        if (backHandlers.contains(handler)) {
            return;
        }

        backHandlers.add(handler);
    }

    public void remove(final BackInterceptor handler) {
        if (!backHandlers.contains(handler)) {
            return;
        }

        // Since add prevents duplicates, removing the first match removes the handler entirely.
        backHandlers.remove(handler);
    }

    ///////////////////////////////////////////////////////////////////////////
    // ProgressBar
    ///////////////////////////////////////////////////////////////////////////

    public void showProgressBar() {

        if (progressBarView == null) {

            // Inflated with no parent and added over the existing content, full size from
            // createProgressBarWindowLayoutParams.
            progressBarView = LayoutInflater.from(this).inflate(getProgressBarLayout(), null);
            addContentView(progressBarView, createProgressBarWindowLayoutParams());
        }

        showView(progressBarView);
        // Being clickable makes the overlay take touches, so the views underneath do not get them
        // while it shows.
        progressBarView.setClickable(true);
    }

    protected FrameLayout.LayoutParams createProgressBarWindowLayoutParams() {
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        return lp;
    }

    @LayoutRes protected int getProgressBarLayout() {
        return R.layout.layout_progress_bar;
    }

    public void hideProgressBar() {

        if (progressBarView == null) {
            return;
        }

        // GONE and non-clickable are applied only after the fade finishes, so the overlay keeps
        // blocking touches while it fades out.
        hideView(progressBarView, new App.AnimationEndCallback() {
            @Override public void run() {
                progressBarView.setVisibility(View.GONE);
                progressBarView.setClickable(false);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // Animations
    ///////////////////////////////////////////////////////////////////////////

    public static void showView(final View view) {
        // Duration scales with the alpha still to cover: starting from alpha 0.4 the fade lasts
        // 500 * 0.6 = 300 ms, and from a hidden view the full 500 ms.
        float currentAlpha = view.getAlpha();

        // A view that is not visible starts from fully transparent, whatever its alpha was.
        if (view.getVisibility() != View.VISIBLE) {
            currentAlpha = 0;
            view.setAlpha(currentAlpha);
            view.setVisibility(View.VISIBLE);
        }

        Animation animation = view.getAnimation();
        // Cancels only a view Animation, such as expandView or collapseView start; the alpha
        // change then runs as a property animation.
        if (animation != null && !animation.hasEnded()) {
            animation.cancel();
            view.clearAnimation();
        }

        view.animate()
                .alpha(1.0f)
                .setDuration((int) (500.0f * (1 - currentAlpha)))
                .start();
    }

    /**
     * INVISIBLE keeps the view's layout space, unlike the GONE used by hideProgressBar.
     */
    public static void hideView(final View view) {
        hideView(view, new App.AnimationEndCallback() {
            @Override public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    public static void hideView(final View view, final App.AnimationEndCallback animationEndCallback) {
        float currentAlpha = view.getAlpha();

        Animation animation = view.getAnimation();
        if (animation != null && !animation.hasEnded()) {
            animation.cancel();
            view.clearAnimation();
        }

        // Duration is 500 ms times the current alpha, e.g. 100 ms from 0.2; visibility changes
        // only through the end callback.
        view.animate()
                .alpha(0.0f)
                .setDuration((int) (500.0f * currentAlpha))
                .withEndAction(animationEndCallback)
                .start();
    }

    public static void expandView(final View view) {
        expandView(view, false);
    }

    public static void expandView(final View view, final Runnable onEnd) {
        expandView(view, false, onEnd);
    }

    public static void expandView(final View view, final boolean includePadding) {
        expandView(view, includePadding, null);
    }

    /**
     * Grows the height from 1 px to the measured height over 300 ms. With includePadding the top
     * and bottom padding are added to the target.
     */
    public static void expandView(final View view, final boolean includePadding, final Runnable onEnd) {
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // At interpolated time 0.25 with a target of 200 px, the frame height is 50 px.
        final int targetHeight = view.getMeasuredHeight() + (includePadding ? (view.getPaddingTop() + view.getPaddingBottom()) : 0);

        // start from 1px
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int curHeight;
                if (interpolatedTime >= 1) {
                    // At the end the height goes back to WRAP_CONTENT, so later content changes
                    // can still resize the view, and onEnd runs.
                    curHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

                    if (onEnd != null) {
                        onEnd.run();
                    }
                } else {
                    curHeight = (int) (targetHeight * interpolatedTime);
                }
                view.getLayoutParams().height = curHeight;
                view.requestLayout();
            }

            // Reports bound changes, since the view's height is altered on every frame.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(300);
        view.startAnimation(animation);
    }


    public static void collapseView(final View view) {
        collapseView(view, false);
    }

    public static void collapseView(final View view, final Runnable onEnd) {
        collapseView(view, false, onEnd);
    }

    public static void collapseView(final View view, final boolean includePadding) {
        collapseView(view, includePadding, null);
    }

    /**
     * Unlike expandView this does not measure again; it starts from the height of the last layout
     * pass, so the view should already be laid out.
     */
    public static void collapseView(final View view, final boolean includePadding, final Runnable onEnd) {
        final int initialHeight = view.getMeasuredHeight() + (includePadding ? (view.getPaddingTop() + view.getPaddingBottom()) : 0);

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime >= 1) {
                    // At the end the view becomes GONE and the height goes back to WRAP_CONTENT,
                    // so a later expand or show starts from normal layout params.
                    view.setVisibility(View.GONE);
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.requestLayout();

                    if (onEnd != null) {
                        onEnd.run();
                    }
                } else {
                    // With a starting height of 200 px, time 0.25 gives 200 - 50 = 150 px.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(300);
        view.startAnimation(animation);
    }

    public static void collapseViewInstantly(final View view) {
        // No animation, and visibility is left as it is.
        view.getLayoutParams().height = 0;
        view.requestLayout();
    }

    public void setDrawerListener(final DrawerLayout.DrawerListener listener) {
        this.listener = listener;
    }

    public static int dpToPx(final int dp) {
        // The int cast truncates: with a display density of 2.0, dpToPx(16) gives 32.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, DISPLAY_METRICS);
    }
}
