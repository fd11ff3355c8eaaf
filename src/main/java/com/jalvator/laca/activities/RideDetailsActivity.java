/*
 * Shows one reservation's details, looked up by the id passed in the starting intent. Each resume
 * requests the reservation. Its arrival sets up the cancel/call button and starts two more
 * requests, one for the vehicle type and one for the payment types. Each of those replies clears
 * its own wait flag and calls showDetails, which fills the cells only once both have arrived, in
 * whichever order. Cancelling goes through a confirmation dialog, then a cancel request. Its
 * success event shows a result dialog whose dismissal closes the screen. Events are received only
 * between onResume and onPause.
 */
package com.jalvator.laca.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvator.laca.App;
import com.jalvator.laca.R;
import com.jalvator.laca.activities.main.dialogs.BookingResultDialogFragment;
import com.jalvator.laca.activities.main.dialogs.PriceDetailsDialogFragment;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.PaymentType;
import com.jalvator.laca.model.Reservation;
import com.jalvator.laca.model.ServiceTypeMapping;
import com.jalvator.laca.model.StoredAddress;
import com.jalvator.laca.model.VehicleType;
import com.jalvator.laca.model.locator.Data;
import com.jalvator.laca.networking.CancelReservation;
import com.jalvator.laca.networking.GetPaymentTypes;
import com.jalvator.laca.networking.GetReservationDetails;
import com.jalvator.laca.networking.GetVehicleType;
import com.jalvator.laca.networking.events.EventBus;
import com.jalvator.laca.networking.events.NetworkingEvents;
import com.jalvator.laca.util.ConfigUtils;
import com.jalvator.laca.util.CurrencyUtils;
import com.jalvator.laca.util.ImageUtil;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RideDetailsActivity extends BaseDrawerActivity {

    private static final String TAG = "RIDE_DETAILS";

    /**
     * Intent extra holding the int id of the reservation to show.
     */
    public static final String RESERVATION_ID_KEY = "reservation id key";

    /**
     * Stays 0 when the intent carries no id extra, and that id is then requested.
     */
    private int reservationId;
    private Reservation reservation;
    private PaymentType paymentType;
    private VehicleType vehicleType;

    private View pickupInfoHolder;
    private View dropoffInfoHolder;
    private View timeInfoHolder;
    private View vehicleInfoHolder;
    private View paymentInfoHolder;
    private View noteHolder;
    private ViewGroup stopsHolder;

    private TextView totalPrice;
    private View shareButtonView;

    private PriceDetailsDialogFragment priceDetailsDialogFragment;

    private boolean waitingForPaymentTypes = true;
    private boolean waitingForVehicleTypes = true;
    /**
     * Set to true before the cancel dialog and to false before the call dialog.
     */
    private boolean cancelRideAlert = true;

    /**
     * Returns null, so this screen supplies no drawer layout.
     */
    @Override
    protected DrawerLayout findDrawerLayout() {
        return null;
    }

    @Override
    protected View findDrawer() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_details);

        Intent intent = getIntent();
        if(intent.hasExtra(RESERVATION_ID_KEY)) {
            reservationId = intent.getIntExtra(RESERVATION_ID_KEY, -1);
        }

        pickupInfoHolder = findViewById(R.id.pickup_info_holder);
        stopsHolder = (ViewGroup) findViewById(R.id.stops_holder);
        dropoffInfoHolder = findViewById(R.id.dropoff_info_holder);
        timeInfoHolder = findViewById(R.id.time_info_holder);
        vehicleInfoHolder = findViewById(R.id.vehicle_info_holder);
        paymentInfoHolder = findViewById(R.id.payment_info_holder);
        noteHolder = findViewById(R.id.note_holder);
        totalPrice = (TextView) findViewById(R.id.price_label);
        shareButtonView = findViewById(R.id.share_button);

        // Cells start INVISIBLE so the layout keeps its space while data loads. showDetails
        // reveals each cell as it is filled.
        pickupInfoHolder.setVisibility(View.INVISIBLE);
        dropoffInfoHolder.setVisibility(View.INVISIBLE);
        timeInfoHolder.setVisibility(View.INVISIBLE);
        vehicleInfoHolder.setVisibility(View.INVISIBLE);
        paymentInfoHolder.setVisibility(View.INVISIBLE);
        noteHolder.setVisibility(View.INVISIBLE);
        totalPrice.setVisibility(View.INVISIBLE);
        shareButtonView.setVisibility(View.GONE);

        findViewById(R.id.price_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPriceDetails();
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        CustomizerPipe.customize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.register(this);

        showProgressBar();
        // The reservation is fetched again on every resume, and the reply re-runs the whole
        // vehicle/payment chain.
        new GetReservationDetails(reservationId).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    @App.IBAction()
    private void showPriceDetails() {
        // Nothing to show until the details response has brought the reservation.
        if (reservation == null) {
            return;
        }
        if (priceDetailsDialogFragment == null) {
            priceDetailsDialogFragment = new PriceDetailsDialogFragment();
        }
        priceDetailsDialogFragment.setCharges(reservation.charges);
        priceDetailsDialogFragment.setAmount(reservation.totalAmount);
        priceDetailsDialogFragment.show(getSupportFragmentManager(), priceDetailsDialogFragment.getClass().getName());
    }

    /**
     * Assumes the reservation has loaded; it is reached only from the button that
     * setupCancelButton configures after the details reply. The pickup time is formatted like
     * "March 5 @ 2:30PM" for the confirmation message.
     */
    public void cancelRide() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d '@' h:mma");
        String time = sdf.format(reservation.pickupTime);

        cancelRideAlert = true;
        String title = getString(R.string.ride_details_cancel_ride_title);
        String message = getString(R.string.ride_details_cancel_ride_message, time);
        String cancelButtonText = getString(R.string.ride_details_cancel_ride_cancel_button);
        String okButtonText = getString(R.string.ride_details_cancel_ride_ok_button);

        showAlertDialog(title, message, cancelButtonText, okButtonText, new Runnable() {
            @Override
            public void run() {
                // The confirm button only sends the request. The result comes back as a
                // CancelReservationSuccess event.
                new CancelReservation(reservation).execute();
            }
        });
    }

    /**
     * Offers to phone the company when cancelling is not allowed, with the company name and first
     * phone number in the message.
     */
    public void callCompany() {
        cancelRideAlert = false;
        String title = getString(R.string.ride_details_call_company_title);
        String message = getString(R.string.ride_details_call_company_message, Data.companyInfo.name, Data.companyInfo.phone1);
        String cancelButtonText = getString(R.string.ride_details_call_company_cancel_button);
        String okButtonText = getString(R.string.ride_details_call_company_call);

        showAlertDialog(title, message, cancelButtonText, okButtonText, new Runnable() {
            @Override
            public void run() {
                if (Data.companyInfo != null && Data.companyInfo.phone1 != null) {
                    // App.callNumber returning false means no call could be started, and the user
                    // is told so with a toast.
                    if (!App.callNumber(RideDetailsActivity.this, Data.companyInfo.phone1)) {
                        App.showToast(getString(R.string.can_not_make_phone_call));
                    }
                }
            }
        });
    }

    /**
     * Builds a dialog from optional parts. A null or empty title, message or button text leaves
     * that part out. The negative button only dismisses, and the positive button runs the
     * callback.
     */
    private void showAlertDialog(String title, String message, String cancelText, String okText, final Runnable callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (title != null && !title.isEmpty()) {
            // tint the title with the theme color
            String hexColor = String.format("#%06X", (0xFFFFFF & ConfigUtils.getInstance().getThemeColor()));
            builder.setTitle(Html.fromHtml("<font color='" + hexColor + "'>" + title + "</font>"));
        }

        if (message != null && !message.isEmpty()) {
            builder.setMessage(message);
        }

        if (cancelText != null && !cancelText.isEmpty()) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        if (okText != null && !okText.isEmpty()) {
            builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.run();
                }
            });
        }

        App.showCustomizedAlertDialog(this, builder.create());
    }

    @Subscribe
    public void on(NetworkingEvents.ReservationDetailsSuccess message) {
        reservation = message.content;

        // The button depends only on the reservation and system preferences, so it is set up
        // before the dependent requests return.
        setupCancelButton();

        // Both flags are reset before the requests are sent, so showDetails waits for fresh
        // replies even when an earlier load has already filled the screen.
        waitingForPaymentTypes = true;
        waitingForVehicleTypes = true;
        new GetVehicleType(reservation.vehicleTypeId).execute();
        new GetPaymentTypes().execute();
    }

    @Subscribe
    public void on(NetworkingEvents.VehicleTypeSuccess message) {
        vehicleType = message.content;
        waitingForVehicleTypes = false;
        showDetails();
    }

    @Subscribe
    public void on(NetworkingEvents.PaymentTypesSuccess message) {
        // Picks the payment type whose id matches the reservation's. With no match, paymentType
        // keeps its previous value, which is null on a first load.
        for (PaymentType pt : message.content) {
            if (pt.id == reservation.paymentTypeId) {
                paymentType = pt;
                break;
            }
        }
        waitingForPaymentTypes = false;
        showDetails();
    }

    @Subscribe
    public void on(NetworkingEvents.CancelReservationSuccess message) {
        // A new dialog is built per event. Dismissing or cancelling it finishes the activity,
        // because the reservation no longer exists to show.
        BookingResultDialogFragment bookingResult = new BookingResultDialogFragment();
        bookingResult.setDate(message.content.pickupTime);
        bookingResult.setType(BookingResultDialogFragment.CANCEL);
        bookingResult.setOnDismissOrCancel(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        bookingResult.show(getSupportFragmentManager(), bookingResult.getClass().getName());
    }

    private void showDetails() {
        // Runs after each of the two replies, but does nothing until both have arrived. The
        // progress bar therefore stays up until the last one.
        if ((!waitingForPaymentTypes) && (!waitingForVehicleTypes)) {
            hideProgressBar();
            if (reservation != null) {

                TextView reservationConfirmationView = (TextView) findViewById(R.id.header);
                reservationConfirmationView.setText("#" + reservation.confirmationNumber);
                showView(reservationConfirmationView);

                fillPickupCell();
                fillStops();
                fillDropoffCell();
                fillTimeCell();
                fillVehicleCell();
                fillPaymentCell();
                fillNoteCell();

                totalPrice.setText(CurrencyUtils.formatCurrency(reservation.totalAmount));
                showView(totalPrice);
            }
        }
    }

    /**
     * The title falls back from street to address name. The city subtitle is hidden when empty.
     */
    private void fillPickupCell() {
        View view = pickupInfoHolder;
        TextView title = (TextView) view.findViewById(R.id.pickup_title);
        title.setText(reservation.pickupAddress.street);
        TextView subtitle = (TextView) view.findViewById(R.id.pickup_subtitle);
        subtitle.setText(reservation.pickupAddress.city);
        if (TextUtils.isEmpty(subtitle.getText())) {
            subtitle.setVisibility(View.GONE);
        }
        if (title.length() == 0) {
            title.setText(reservation.pickupAddress.name);
        }
        showView(view);
    }

    private void fillStops() {
        // Clearing first matters because showDetails runs again after every resume. Without it,
        // the stop rows would be added again each time.
        stopsHolder.removeAllViews();
        // One inflated row per stop, in the order of the reservation's stops array.
        for (int i = 0; i < reservation.stops.length; i++) {
            View view = getLayoutInflater().inflate(R.layout.layout_ride_item, stopsHolder, false);
            fillStop(view, reservation.stops[i]);
            stopsHolder.addView(view);
        }
        showView(stopsHolder);
    }

    /**
     * Applies the same street-then-name title fallback and empty-city hiding as the pickup cell,
     * but to a freshly inflated stop row.
     */
    private void fillStop(View view, StoredAddress address) {
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(address.street);

        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        subtitle.setText(address.city);
        if (TextUtils.isEmpty(subtitle.getText())) {
            subtitle.setVisibility(View.GONE);
        }

        if (title.length() == 0) {
            title.setText(address.name);
        }
    }

    /**
     * The title falls back from street to name, and then to the "no dropoff" text with the
     * subtitle hidden. This way a ride without a destination still shows a readable cell.
     */
    private void fillDropoffCell() {
        View view = dropoffInfoHolder;
        TextView title = (TextView) view.findViewById(R.id.dropoff_title);
        title.setText(reservation.dropoffAddress.street);
        TextView subtitle = (TextView) view.findViewById(R.id.dropoff_subtitle);
        subtitle.setText(reservation.dropoffAddress.city);
        if (title.length() == 0) {
            title.setText(reservation.dropoffAddress.name);
        }
        if (TextUtils.isEmpty(title.getText())) {
            title.setText(getString(R.string.ride_no_dropoff));
            subtitle.setVisibility(View.GONE);
        }
        showView(view);
    }

    /**
     * Shows the pickup time. Hourly rides also show their end time, and a missing pickup time
     * leaves the label empty.
     */
    private void fillTimeCell() {
        View view = timeInfoHolder;

        String timeString;

        Date pickupTime = reservation.pickupTime;
        if (pickupTime != null) {

            ServiceTypeMapping stm = null;
            if (Data.systemPreferences != null) {
                stm = Data.systemPreferences.serviceTypeMapping;
            }

            SimpleDateFormat sdf;
            // A ride counts as hourly only when system preferences provide a service-type mapping
            // whose hourly id equals the reservation's service type.
            if (stm != null && stm.defaultHourlyServiceTypeId == reservation.serviceTypeId) {
                // Duration is in seconds; multiplying by 1000L makes the product a long of
                // milliseconds. For example, a 2:00PM pickup with duration 7200 yields "Mar 5,
                // 2:00PM - 4:00PM".
                Date dropoffTime = new Date(pickupTime.getTime() + reservation.duration*1000L);

                sdf = new SimpleDateFormat("MMM d, h:mma");
                timeString = sdf.format(pickupTime);

                // The pattern is switched so the second time omits the date and is appended after
                // a dash.
                sdf.applyPattern(" - h:mma");
                timeString += sdf.format(dropoffTime);
            } else {

                sdf  = new SimpleDateFormat("MMM d '@' h:mma");
                timeString = sdf.format(pickupTime);
            }

            ((TextView)view.findViewById(R.id.time_title)).setText(timeString);
        } else {
            ((TextView)view.findViewById(R.id.time_title)).setText("");
        }
        showView(view);
    }
    private void fillVehicleCell() {
        View view = vehicleInfoHolder;
        ((TextView)view.findViewById(R.id.vehicle_title)).setText(vehicleType.name);
        showView(view);
    }

    private void fillPaymentCell() {
        View view = paymentInfoHolder;

        ((TextView)view.findViewById(R.id.payment_title)).setText(paymentType != null ? paymentType.name : "");

        ImageView creditCardView = (ImageView)view.findViewById(R.id.credit_card_image);
        // The card image is optional in the layout, so it is set only when the view exists.
        if (creditCardView != null) {
            creditCardView.setImageDrawable(ContextCompat.getDrawable(this, ImageUtil.getDrawableIdFromCreditCardType(paymentType != null ? paymentType.type : null)));
            creditCardView.setVisibility(View.VISIBLE);
        }
        showView(view);
    }

    private void fillNoteCell() {
        View view = noteHolder;

        // A null or empty note removes the cell from the layout entirely rather than leaving an
        // empty gap.
        if ((reservation.note == null) || (reservation.note.length() <= 0)) {
            view.setVisibility(View.GONE);
        } else {
            ((TextView)view.findViewById(R.id.note_text)).setText(reservation.note);
            showView(view);
        }
    }

    private void setupCancelButton() {
        // Without system preferences or their ores section, the action button is left exactly as
        // the layout defines it.
        if (Data.systemPreferences != null && Data.systemPreferences.ores != null) {
            boolean cancelAllowed = Data.systemPreferences.ores.cancelAndModifyReservationAllowed;
            // The allowed lead time is configured in seconds and converted to milliseconds here.
            int limit = Data.systemPreferences.ores.cancelAndModifyReservationAllowedUpTo * 1000;
            Log.d(TAG, "limit: " + (limit / 1000));
            Date cancellation = new Date();
            cancellation.setTime(cancellation.getTime() + limit);

            TextView cancelView = (TextView)findViewById(R.id.action_button_text);
            // Cancelling is offered only while now plus the limit is still before pickup. For
            // example, a limit of 3600 means pickup must be more than an hour away; otherwise, or
            // without a pickup time, the button calls the company.
            if (cancelAllowed && reservation.pickupTime != null
                    && cancellation.getTime() < reservation.pickupTime.getTime()) {
                cancelView.setText(R.string.cancel);
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelRide();
                    }
                });
            } else {
                cancelView.setText(R.string.ride_details_call_company_call);
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callCompany();
                    }
                });
            }
        }
    }

    public interface Delegate {

        void reservationCancelled(Reservation reservation);

    }

}
