/*
 * Collects one booking's choices and shows each one in a row of tappable items, with a book view
 * at the bottom. The choices are pickup and dropoff (either an address or an airport with an
 * optional flight), extra stops, pickup and dropoff times, vehicle type with rate, payment and a
 * note to the driver. Taps are forwarded to a Delegate, which gathers the choice and reports it
 * back through the *Selected, stopsChanged and noteToDriverAdded methods. Each of those stores the
 * value, refreshes the affected rows and, once areLookupParamsSet holds, asks the delegate for a
 * rate lookup. The delegate then reports progress through rateLookupStarted, chargesLoaded and
 * rateLookupEnded, which switch the book view between a progress indicator and the price. Only
 * manageStops checks for a null delegate, so setDelegate must be called before any row is tapped
 * or any choice is reported.
 */
package com.jalvator.laca.activities.main;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvator.laca.App;
import com.jalvator.laca.R;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.Address;
import com.jalvator.laca.model.Airport;
import com.jalvator.laca.model.Charge;
import com.jalvator.laca.model.CreditCard;
import com.jalvator.laca.model.PaymentType;
import com.jalvator.laca.model.ScheduledFlight;
import com.jalvator.laca.model.StoredAddress;
import com.jalvator.laca.model.VehicleTypeWithRate;
import com.jalvator.laca.util.ConfigUtils;
import com.jalvator.laca.util.CurrencyUtils;
import com.jalvator.laca.util.ImageUtil;
import com.jalvator.laca.util.SettingsUtils;
import com.jalvator.laca.views.PageControlView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BookingSelectorFragment extends Fragment {

    //------------------------------------------------------------
    //
    //          MODEL
    //
    //------------------------------------------------------------

    private Address pickupAddress;
    /**
     * Pickup is either pickupAddress or pickupAirport. Each pickupSelected overload sets one and
     * nulls the other, so after a selection at most one of them is non-null. pickupFlight is only
     * set together with an airport.
     */
    private Airport pickupAirport;
    private ScheduledFlight pickupFlight;

    /**
     * The dropoff follows the same one-or-the-other rule as the pickup. clearDropoff nulls all
     * three fields.
     */
    private Address dropoffAddress;
    private Airport dropoffAirport;
    private ScheduledFlight dropoffFlight;

    /**
     * Starts as an empty array rather than null, so stops.length in manageStops and
     * updateDropoffLayout works before any stops are reported. resetFields restores it to an empty
     * array.
     */
    private Address[] stops = new Address[]{};

    /**
     * Set by timeSelected, or derived from a flight. A pickup flight gives its arrival time, and a
     * dropoff flight gives two hours before its departure. updateTimeLayout also fills this in
     * from the pickup flight when it is null.
     */
    private Date pickupTime;
    /**
     * A non-null dropoffTime together with a pickup and pickupTime satisfies areLookupParamsSet
     * even when no dropoff place is chosen. Selecting a flight at either end clears it.
     */
    private Date dropoffTime;

    private VehicleTypeWithRate vehicleType;
    private PaymentType paymentType;
    private CreditCard creditCard;
    /**
     * Null until chargesLoaded runs. It is cleared whenever the vehicle changes and on
     * resetFields, and null keeps the price-details link hidden.
     */
    private Charge[] charges;

    /**
     * Starts empty, not null, because updateNoteToDriverLayout calls isEmpty on it.
     */
    private String noteToDriver = "";

    /**
     * Raised by dropoff, stop, time, vehicle and note changes, and by a non-null payment type.
     * Pickup selection does not raise it. Within this class only setBookingParamsChanged lowers
     * it.
     */
    private boolean bookingParamsChanged = false;
    /**
     * Holds the last availability reported to the delegate, so updateLayoutBeforeRateLookup calls
     * bookingAvailabilityChanged only on a transition. setBookingAvailable overwrites it without
     * notifying.
     */
    private boolean bookingAvailable = false;

    private Delegate delegate;

    /**
     * Callbacks to the owner of this fragment. The select* methods open pickers, and rateLookup
     * requests prices for the current choices. isCheckoutInProgress decides the pickup row's check
     * mark. showBookNowButton, hideBookNowButton and bookingAvailabilityChanged report whether the
     * booking can be placed.
     */
    public interface Delegate {
        void selectPickup();

        void selectDropoff();

        void selectTime();

        void selectVehicle();

        void showPriceDetails();

        void selectPayment();

        void addNoteToDriver();

        void startPerformingBooking();

        void rateLookup();

        boolean isCheckoutInProgress();

        void selectPickupFlight();

        void selectDropoffFlight();

        void bookingAvailabilityChanged();

        void showBookNowButton();

        void hideBookNowButton();

        void manageStops();

        void addFirstStop();
    }

    //------------------------------------------------------------
    //
    //          GETTERS
    //
    //------------------------------------------------------------



    public int getPaymentTypeId( int defVal ) {
        // Falls back to the caller's value when no payment type is chosen. For example,
        // getPaymentTypeId(-1) returns -1 after paymentSelected(null, null).
        return paymentType != null ? paymentType.id : defVal;
    }

    public int getCreditCardId( int defVal ) {
        // Same fallback as getPaymentTypeId, applied to the chosen credit card.
        return creditCard != null ? creditCard.id : defVal;
    }

    public Charge[] getCharges() {
        return charges;
    }

    public VehicleTypeWithRate getVehicleType() {
        return vehicleType;
    }

    /**
     * Unlike vehicleTypeSelected, this only stores the value: it refreshes no row, leaves charges
     * alone, does not raise bookingParamsChanged and starts no rate lookup.
     */
    public void setVehicleType( VehicleTypeWithRate vehicleType ) {
        this.vehicleType = vehicleType;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public ScheduledFlight getPickupFlight() {
        return pickupFlight;
    }

    public ScheduledFlight getDropoffFlight() {
        return dropoffFlight;
    }

    /**
     * Returns the internal array itself, so writing into it changes this fragment's stops without
     * refreshing the dropoff row.
     */
    public Address[] getStops() {
        return stops;
    }

    public void setBookingParamsChanged( boolean changed ) {
        bookingParamsChanged = changed;
    }

    public boolean getBookingParamsChanged() {
        return bookingParamsChanged;
    }

    /**
     * Overwrites the flag without calling bookingAvailabilityChanged.
     */
    public void setBookingAvailable( boolean available ) {
        bookingAvailable = available;
    }

    public String getNoteToDriver() {
        return noteToDriver;
    }

    public void setDelegate( Delegate delegate ) {
        this.delegate = delegate;
    }

    public Address getPickupAddress() {
        return pickupAddress;
    }

    public Airport getPickupAirport() {
        return pickupAirport;
    }

    public Address getDropoffAddress() {
        return dropoffAddress;
    }

    public Airport getDropoffAirport() {
        return dropoffAirport;
    }

    public Date getPickupTime() {
        return pickupTime;
    }

    public Date getDropoffTime() {
        return dropoffTime;
    }

    //------------------------------------------------------------
    //
    //          VIEWS
    //
    //------------------------------------------------------------

    public static class ElementBind {

        /**
         * Each ElementBind wraps one row layout. activate and deactivate dereference icon and
         * title, and setChecked dereferences check, so a row used with those calls needs all three
         * ids. Only setTitle and setSubtitle tolerate a missing text view.
         */
        View holder;
        View icon;
        View check;
        TextView title;
        TextView subtitle;

        /**
         * Factory that binds the row's child views without adding a click handler.
         */
        public static ElementBind Build( View holder ) {
            ElementBind eb = new ElementBind();
            eb.initWith( holder );
            return eb;
        }

        /**
         * The listener goes on the whole row. deactivate makes the row non-clickable, which stops
         * the listener from firing until activate runs again.
         */
        public static ElementBind Build( View holder, View.OnClickListener clickListener ) {
            ElementBind eb = new ElementBind();
            eb.initWith( holder, clickListener );
            return eb;
        }

        /**
         * Looks up children inside holder only, so every row resolves its own icon and texts even
         * though all rows reuse the same ids.
         */
        public void initWith( View holder ) {
            this.holder = holder;
            icon = holder.findViewById( R.id.icon );
            check = holder.findViewById( R.id.checkout_check );
            title = (TextView)holder.findViewById(R.id.title);
            subtitle = (TextView)holder.findViewById(R.id.subtitle);
        }

        public void initWith( View holder, View.OnClickListener clickListener ) {
            initWith( holder );
            holder.setOnClickListener( clickListener );
        }

        /**
         * Both directions use the animated variants.
         */
        public ElementBind setEnabled( boolean enabled ) {
            return enabled ? activate() : deactivate();
        }

        public ElementBind activate() {
            return activate( true );
        }

        /**
         * When animating, the icon fades in from zero only if it was not already visible, so an
         * icon that is already showing does not flash. The title color fades to R.color.text_color
         * over 300 ms. Without animation, the icon snaps to full opacity and the title takes the
         * color from ConfigUtils. Both paths make the row clickable again.
         */
        public ElementBind activate( boolean animate ) {
            if (animate) {
                if (icon.getVisibility() != View.VISIBLE) {
                    icon.setAlpha(0);
                    icon.setVisibility(View.VISIBLE);
                    icon.animate().alpha(1).setDuration(300).start();
                }
                doFadeColorOnUsingColorRes(title, R.color.text_color, 300);
            }
            else {
                icon.setVisibility( View.VISIBLE );
                icon.setAlpha( 1 );
                title.setTextColor( ConfigUtils.getInstance().getTextColor() );
            }


            holder.setClickable( true );
            return this;
        }

        public ElementBind deactivate() {
            return deactivate( true );
        }

        public ElementBind setTitle(String text) {
            setTextToView(title, text);
            return this;
        }

        public ElementBind setSubtitle(String text) {
            setTextToView(subtitle, text);
            return this;
        }

        /**
         * Empty or null text hides the view with GONE so the row collapses around it. For example,
         * setSubtitle("") removes the subtitle line. A missing view is skipped.
         */
        private void setTextToView(TextView tv, String text) {
            if (tv != null) {
                tv.setText(text);
                if (text == null || text.isEmpty()) {
                    tv.setVisibility(View.GONE);
                }
                else {
                    tv.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * The icon and title change only while the icon is visible, so deactivating a row whose
         * icon is already hidden leaves the title color as it is. In the animated path the icon
         * becomes INVISIBLE when the fade ends, so it keeps its space. The row becomes
         * non-clickable in every case.
         */
        public ElementBind deactivate( boolean animate ) {
            if (icon.getVisibility() == View.VISIBLE) {
                if (animate) {
                    icon.animate().alpha(0).setDuration(300).withEndAction(new App.AnimationEndCallback() {
                        @Override
                        public void run() {
                            icon.setVisibility(View.INVISIBLE);
                        }
                    }).start();
                    doFadeColorOn(title, INACTIVE_TITLE_COLOR, 300);
                }
                else {
                    icon.setVisibility( View.INVISIBLE );
                    title.setTextColor( INACTIVE_TITLE_COLOR );
                }
            }

            holder.setClickable( false );
            return this;
        }

        /**
         * Resolves the color resource to a color value first, then fades to it.
         */
        private void doFadeColorOnUsingColorRes(final TextView tv, @ColorRes int colorRes, int durationMillis) {
            int endColor = ConfigUtils.getColor(colorRes);

            doFadeColorOn(tv, endColor, durationMillis);
        }

        /**
         * The animator drives setTextColor through the "textColor" property. ArgbEvaluator blends
         * each color channel separately, rather than stepping the packed int, so the midpoints are
         * real blends of the two colors. Starting from the current color lets an interrupted fade
         * carry on from whatever shade it reached.
         */
        private void doFadeColorOn(final TextView tv, int endColor, int durationMillis) {
            int startColor = tv.getCurrentTextColor();

            ObjectAnimator colorFade = ObjectAnimator.ofObject(tv, "textColor", new ArgbEvaluator(), startColor, endColor);
            colorFade.setDuration(durationMillis);

            colorFade.start();
        }

        /**
         * Uses INVISIBLE instead of GONE so the check keeps its space and the row does not shift
         * when it toggles.
         */
        public ElementBind setChecked( boolean checkedState ) {
            if( checkedState ) {
                check.setVisibility( View.VISIBLE );
            }
            else {
                check.setVisibility( View.INVISIBLE );
            }
            return this;
        }
    }

    /**
     * Row bindings are created in onViewCreated. The update* methods dereference them, so those
     * methods may run only after the view has been created.
     */
    private ElementBind pickup;
    private ElementBind dropoff;
    private ElementBind time;
    private ElementBind vehicle;
    private ElementBind payment;
    private ElementBind driverNote;

    private View vehicleLoader;
    /**
     * A child of the vehicle row. It is visible and clickable only when the loaded charges add up
     * to a non-zero total.
     */
    private View vehiclePriceDetails;

    /**
     * Tapping it books. It becomes clickable only in updateLayoutAfterRateLookup, once a pickup, a
     * dropoff or dropoff time, a pickup time, a vehicle and a payment type are all set.
     */
    private View bookView;
    private PageControlView bookViewProgress;
    private TextView bookViewPrice;
    private View bookViewSeparator;

    /**
     * Title color for deactivated rows, used both as the fade target and as the color set without
     * animation.
     */
    @ColorInt
    public static final int INACTIVE_TITLE_COLOR = Color.parseColor("#b6b6b6");

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate( R.layout.fragment_booking_selector, container, false );
    }

    /**
     * Builds every row binding and wires its taps before initToDefault runs, because initToDefault
     * and the update* methods read these fields.
     */
    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState ) {

        // List
        pickup = ElementBind.Build(view.findViewById(R.id.pickup), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.selectPickup();
            }
        });
        // The flight tracking link is optional in the layout. Its tap goes through
        // selectPickupFlight to the delegate, and layoutFlight controls when it is visible.
        View pickupFlightTrackingHolder = pickup.holder.findViewById( R.id.flight_tracking_holder );
        if( pickupFlightTrackingHolder != null ) {
            pickupFlightTrackingHolder.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    selectPickupFlight();
                }
            } );
        }

        dropoff = ElementBind.Build(view.findViewById(R.id.dropoff), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.selectDropoff();
            }
        });
        View dropoffFlightTrackingHolder = dropoff.holder.findViewById(R.id.flight_tracking_holder);
        if (dropoffFlightTrackingHolder != null) {
            dropoffFlightTrackingHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectDropoffFlight();
                }
            });
        }
        // The optional clear button empties the dropoff without opening a picker.
        // updateDropoffLayout shows it only while a dropoff is chosen.
        View dropoffClearButton = dropoff.holder.findViewById(R.id.clear_button);
        if (dropoffClearButton != null) {
            dropoffClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDropoff();
                }
            });
        }

        // The stops button is handled by manageStops, which picks addFirstStop or manageStops
        // depending on whether any stops exist yet.
        View dropoffStopsButton = dropoff.holder.findViewById(R.id.stops_button);
        if (dropoffStopsButton != null) {
            dropoffStopsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    manageStops();
                }
            });
        }

        time = ElementBind.Build(view.findViewById(R.id.time), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.selectTime();
            }
        });

        vehicle = ElementBind.Build(view.findViewById(R.id.vehicle), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.selectVehicle();
            }
        });
        payment = ElementBind.Build( view.findViewById( R.id.payment ), new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                delegate.selectPayment();
            }
        } );

        driverNote = ElementBind.Build( view.findViewById( R.id.note ), new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                delegate.addNoteToDriver();
            }
        } );

        // Vehicle price details
        vehiclePriceDetails = vehicle.holder.findViewById(R.id.price_details);
        // The price_details view must exist in the vehicle row, since it is used without a null
        // check. It stays non-clickable until updateVehicleTypeLayout sees a non-zero total.
        vehiclePriceDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                showPriceDetails();
            }
        });
        vehiclePriceDetails.setClickable(false);

        // Book
        bookView = view.findViewById(R.id.book_view);
        // These book-view pieces are toggled by updateLayoutBeforeRateLookup and
        // updateLayoutAfterRateLookup.
        bookViewSeparator = view.findViewById(R.id.vertical_separator);
        bookViewPrice = (TextView)view.findViewById(R.id.book_view_price);
        bookViewProgress = (PageControlView)view.findViewById(R.id.book_view_progress);
        bookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                book();
            }
        });

        // Final config
        initToDefault();
        // Runs last, after initToDefault has given every row its starting text and state.
        CustomizerPipe.customize( getActivity() );
    }

    //------------------------------------------------------------
    //
    //          LAYOUT MANAGEMENT
    //
    //------------------------------------------------------------

    private void initToDefault() {
        // Sets the starting states without animation. The vehicle row starts deactivated because a
        // vehicle cannot be chosen before the lookup parameters are set, while the other rows
        // start active and unchecked. The driver-note row is not touched here, so it keeps the
        // text from the layout.
        pickup
                .activate( false )
                .setChecked( false )
                .title
                .setText( R.string.booking_selector_updating_location );

        dropoff
                .activate( false )
                .setChecked( false )
                .title
                .setText( R.string.booking_selector_select_dropoff);

        time
                .activate( false )
                .setChecked( false )
                .title
                .setText( R.string.booking_selector_select_time );

        vehicle
                .deactivate( false )
                .setChecked( false )
                .title
                .setText( R.string.booking_selector_select_vehicle );

        payment
                .activate( false )
                .setChecked( false )
                .title
                .setText( R.string.booking_selector_select_payment );
    }

    /**
     * Refreshes every row from the model, but leaves the book view alone.
     */
    public void updateLayout() {
        updatePickupLayout();
        updateDropoffLayout();
        updateTimeLayout();
        updateVehicleTypeLayout();
        updatePaymentTypeLayout();
        updateNoteToDriverLayout();
    }

    /**
     * Clears the booking, but restores the payment to the last stored card and payment type
     * instead of clearing it. bookingParamsChanged and bookingAvailable are left as they are.
     */
    public void resetFields() {
        pickupAddress = null;
        pickupAirport = null;
        pickupFlight = null;

        dropoffAddress = null;
        dropoffAirport = null;
        dropoffFlight = null;

        stops = new Address[]{};

        pickupTime = null;
        dropoffTime = null;

        vehicleType = null;

        creditCard = SettingsUtils.getLastCreditCard();
        paymentType = SettingsUtils.getLastPaymentType();

        noteToDriver = "";

        charges = null;

        bookView.setClickable( false );

        updatePickupLayout();
        updateDropoffLayout();
        updateTimeLayout();
        updateVehicleTypeLayout();
        updatePaymentTypeLayout();
        updateNoteToDriverLayout();
        updateLayoutAfterRateLookup();
    }

    /**
     * Only the payment row is refreshed, and no rate lookup starts.
     */
    public void resetPaymentType() {
        creditCard = SettingsUtils.getLastCreditCard();
        paymentType = SettingsUtils.getLastPaymentType();
        updatePaymentTypeLayout();
    }

    //------------------------------------------------------------
    //
    //          INTERACTIONS
    //
    //------------------------------------------------------------

    @App.IBAction
    public void selectPickup() {
        delegate.selectPickup();
    }

    public void selectPickupFlight() {
        delegate.selectPickupFlight();
    }

    public void selectDropoffFlight() {
        delegate.selectDropoffFlight();
    }

    /**
     * With zero stops the button asks the delegate to add the first one; with one or more it opens
     * stop management. Nothing happens when no delegate is set.
     */
    public void manageStops() {
        if (stops.length == 0) {
            if( delegate != null) {
                delegate.addFirstStop();
            }
        }
        else {
            if( delegate != null) {
                delegate.manageStops();
            }
        }
    }

    /**
     * Keeps any pickupTime already chosen and, unlike the dropoff methods, does not raise
     * bookingParamsChanged. The time row is refreshed too, because updateTimeLayout reads the
     * pickup flight, which this method clears.
     */
    public void pickupSelected( Address address ) {
        pickupAddress = address;
        pickupAirport = null;
        pickupFlight = null;

        updatePickupLayout();
        updateTimeLayout();

        if( areLookupParamsSet() ) {
            delegate.rateLookup();
        }
    }

    /**
     * With a flight, the pickup time becomes the flight's arrival and any dropoff time is dropped.
     * With a null flight, both times keep their values.
     */
    public void pickupSelected( Airport airport, ScheduledFlight flight ) {
        pickupAddress = null;
        pickupAirport = airport;
        pickupFlight = flight;

        if( flight != null ) {
            pickupTime = flight.arrivalTime;
            dropoffTime = null;
        }

        updatePickupLayout();
        updateTimeLayout();

        if( areLookupParamsSet() ) {
            delegate.rateLookup();
        }
    }

    @App.IBAction
    public void selectDropoff() {
        delegate.selectDropoff();
    }

    /**
     * Replacing the dropoff with an address clears any dropoff airport and flight, so the time
     * row's flight line may disappear.
     */
    public void dropoffSelected( Address address ) {
        dropoffAddress = address;
        dropoffAirport = null;
        dropoffFlight = null;

        updateDropoffLayout();
        updateTimeLayout();

        bookingParamsChanged = true;

        if( areLookupParamsSet() ) {
            delegate.rateLookup();
        }
    }

    public void dropoffSelected( Airport airport, ScheduledFlight flight ) {
        dropoffAddress = null;
        dropoffAirport = airport;
        dropoffFlight = flight;

        // For example, a departure at 18:30 gives a pickup at 16:30. The offset is 7,200,000 ms,
        // which fits in an int. With a null flight, both times are left as they are.
        if( flight != null ) {
            // Set pickup time to two hours before flight departure
            pickupTime = new Date( flight.departureTime.getTime() - 1000 * 60 * 60 * 2 );
            dropoffTime = null;
        }

        updateDropoffLayout();
        updateTimeLayout();

        bookingParamsChanged = true;

        if( areLookupParamsSet() ) {
            delegate.rateLookup();
        }
    }

    /**
     * updateLayoutBeforeRateLookup runs even when no new lookup follows. This hides the book-now
     * button and reports the booking as unavailable when only pickup and pickupTime remain.
     */
    private void clearDropoff() {
        dropoffAddress = null;
        dropoffAirport = null;
        dropoffFlight = null;

        updateDropoffLayout();
        updateTimeLayout();

        bookingParamsChanged = true;

        updateLayoutBeforeRateLookup();

        if( areLookupParamsSet() ) {
            delegate.rateLookup();
        }
    }

    /**
     * Stores the caller's array as given and refreshes only the dropoff row, where the stops label
     * lives.
     */
    public void stopsChanged( Address[] newStops ) {
        stops = newStops;

        updateDropoffLayout();

        bookingParamsChanged = true;

        if( areLookupParamsSet() ) {
            delegate.rateLookup();
        }
    }

    @App.IBAction
    public void selectTime() {
        delegate.selectTime();
    }

    /**
     * When the new times no longer meet areLookupParamsSet, no lookup starts and the book-now
     * button is hidden directly.
     */
    public void timeSelected( Date pickup, Date dropoff ) {
        pickupTime = pickup;
        dropoffTime = dropoff;

        updateTimeLayout();

        bookingParamsChanged = true;

        if( areLookupParamsSet() ) {
            delegate.rateLookup();
        }
        else {
            delegate.hideBookNowButton();
        }
    }

    @App.IBAction
    public void selectVehicle() {
        delegate.selectVehicle();
    }

    /**
     * Charges are dropped because they belong to the previously chosen vehicle. A null vehicle
     * refreshes the row but starts no lookup.
     */
    public void vehicleTypeSelected( VehicleTypeWithRate vehicle ) {
        vehicleType = vehicle;
        charges = null;

        updateVehicleTypeLayout();

        bookingParamsChanged = true;

        if( vehicleType != null && areLookupParamsSet() ) {
            delegate.rateLookup();
        }
    }

    //------------------------------------------------------------
    //
    //          CHECKOUT
    //
    //------------------------------------------------------------

    public void rateLookupStarted() {
        // Shows the progress indicator and re-evaluates availability before any prices arrive.
        updateLayoutBeforeRateLookup();
    }

    public void rateLookupEnded() {
        // Update the layout one second after the rate lookup ends
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLayoutAfterRateLookup();
            }
        }, 1000);
    }

    /**
     * Only the vehicle row is refreshed, since the charge total decides whether the price-details
     * link shows.
     */
    public void chargesLoaded( Charge[] charges ) {
        this.charges = charges;
        updateVehicleTypeLayout();
    }

    @App.IBAction
    public void showPriceDetails() {
        delegate.showPriceDetails();
    }

    @App.IBAction
    public void selectPayment() {
        delegate.selectPayment();
    }

    /**
     * A null payment type never raises bookingParamsChanged, and once raised the flag stays
     * raised. A lookup needs a vehicle as well as the lookup parameters.
     */
    public void paymentSelected( PaymentType paymentType, CreditCard creditCard ) {
        this.paymentType = paymentType;
        this.creditCard = creditCard;

        updatePaymentTypeLayout();

        bookingParamsChanged = bookingParamsChanged || paymentType != null;

        if( vehicleType != null && areLookupParamsSet() ) {
            delegate.rateLookup();
        }
    }

    public void addNoteToDriver() {
        delegate.addNoteToDriver();
    }

    /**
     * The input must be non-null, because updateNoteToDriverLayout calls isEmpty on it. A note
     * changes no price, so no lookup starts.
     */
    public void noteToDriverAdded( String input ) {
        noteToDriver = input;
        bookingParamsChanged = true;

        updateNoteToDriverLayout();
    }

    @App.IBAction
    public void book() {
        delegate.startPerformingBooking();
    }

    //------------------------------------------------------------
    //
    //          PRIVATE
    //
    //------------------------------------------------------------

    // Layouts

    public void updatePickupLayout() {
        // Three cases: nothing chosen shows the placeholder, an address shows street and place,
        // and an airport shows its name. A null or empty street leaves the title empty, and a
        // StoredAddress then falls back to its name. The subtitle joins city and state:
        // "Springfield" and "IL" give "Springfield, IL", a city alone gives just the city, and
        // neither gives empty, which hides it.
        if( pickupAddress == null && pickupAirport == null ) {
            pickup.setChecked( false );
            pickup.setTitle( getString( R.string.booking_selector_updating_location ) );
            pickup.setSubtitle("");
        }
        else if( pickupAddress != null ) {
            pickup.setChecked( delegate.isCheckoutInProgress() );
            pickup.setTitle((pickupAddress != null) ? pickupAddress.street : "");
            if( pickup.title.getText().equals("") ) {
                if( pickupAddress instanceof StoredAddress ) {
                    StoredAddress sa = (StoredAddress)pickupAddress;
                    pickup.setTitle(sa.name != null ? sa.name : "");
                }
            }
            String city = "", state = "";
            if (pickupAddress != null) {
                if (pickupAddress.city != null) {
                    city = pickupAddress.city;
                }
                if (pickupAddress.state != null) {
                    state = pickupAddress.state;
                }
            }
            if (!city.isEmpty() && !state.isEmpty()) {
                pickup.setSubtitle(city + ", " + state);
            }
            else if (!city.equals("")) {
                pickup.setSubtitle(city);
            }
            else if (!state.equals("")) {
                pickup.setSubtitle(state);
            }
            else {
                pickup.setSubtitle("");
            }
        }
        else {
            // An airport with a null name gives an empty title, which setTitle hides.
            pickup.setChecked( delegate.isCheckoutInProgress() );
            if (pickupAirport != null) {
                pickup.setTitle((pickupAirport.name != null) ? pickupAirport.name : "");
            }
            pickup.setSubtitle("");
        }
        // The flight tracking link appears only for an airport pickup that has no flight yet.
        layoutFlight( pickup, pickupAirport != null && pickupFlight == null );
    }

    /**
     * Does nothing when the row has no flight_tracking_holder.
     */
    private void layoutFlight( ElementBind elem, boolean show ) {
        View holder = elem.holder.findViewById(R.id.flight_tracking_holder);
        if (holder != null) {
            holder.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void updateDropoffLayout() {
        // The clear button is shown first and hidden again only when no dropoff is chosen. Unlike
        // the pickup row, a chosen dropoff is always checked.
        View clearButton = dropoff.holder.findViewById(R.id.clear_button);
        if (clearButton != null) {
            clearButton.setVisibility(View.VISIBLE);
        }
        if( dropoffAddress == null && dropoffAirport == null ) {
            dropoff.setChecked( false );
            dropoff.setTitle(getString(R.string.booking_selector_select_dropoff));
            dropoff.setSubtitle("");
            if (clearButton != null) {
                clearButton.setVisibility(View.GONE);
            }
        }
        else if( dropoffAddress != null ) {
            dropoff.setChecked( true );
            dropoff.setTitle((dropoffAddress.street != null) ? dropoffAddress.street : "");
            if (dropoff.title.getText().equals("")) {
                if (dropoffAddress instanceof StoredAddress) {
                    StoredAddress sa = (StoredAddress) dropoffAddress;
                    dropoff.setTitle(sa.name != null ? sa.name : "");
                }
            }
            String city = "", state = "";
            if (dropoffAddress.city != null) {
                city = dropoffAddress.city;
            }
            if (dropoffAddress.state != null) {
                state = dropoffAddress.state;
            }
            if (!city.isEmpty() && !state.isEmpty()) {
                dropoff.setSubtitle(city + ", " + state);
            }
            else if (!city.isEmpty()) {
                dropoff.setSubtitle(city);
            }
            else if (!state.isEmpty()) {
                dropoff.setSubtitle(state);
            }
            else {
                dropoff.setSubtitle("");
            }
        }
        else {
            dropoff.setChecked( true );
            dropoff.setTitle(dropoffAirport.name);
            dropoff.setSubtitle("");
        }


        // The stops button must exist here, since it is cast and used without a null check. For
        // example, 0 stops gives the add-stop label, 1 gives the one-stop label, and 3 fills the
        // n-stops label with "3".
        if (stops.length == 0) {
            ((TextView)dropoff.holder.findViewById(R.id.stops_button)).setText(getString(R.string.booking_selector_add_stop));
        }
        else if (stops.length == 1) {
            ((TextView)dropoff.holder.findViewById(R.id.stops_button)).setText(getString(R.string.booking_selector_one_stop));
        }
        else {
            ((TextView)dropoff.holder.findViewById(R.id.stops_button)).setText(getString(R.string.booking_selector_n_stops, String.valueOf(stops.length)));
        }

        // Like the pickup row, this shows the tracking link only for an airport with no flight.
        layoutFlight(dropoff, dropoffAirport != null && dropoffFlight == null);
    }

    private void updateTimeLayout() {
        // Writes to the model from a layout method. A pickup flight with no time gets its arrival
        // time here, which can make areLookupParamsSet true afterwards.
        if( pickupTime == null && pickupFlight != null ) {
            pickupTime = pickupFlight.arrivalTime;
        }

        layoutFlightInfo( time, pickupFlight, dropoffFlight );

        if( pickupTime == null ) {
            time.setChecked( false );
            time.setTitle(getString(R.string.booking_selector_select_time));
        }
        else {
            time.setChecked( true );
            if( dropoffTime == null ) {
                // The pattern is formatted in the default locale. With both times, the second
                // pattern adds only the dropoff clock time, so the title reads like "Mar 5,
                // 3:00PM- 5:00PM", with no date for the dropoff.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d '@' h:mma" );
                time.setTitle( sdf.format(pickupTime) );
            }
            else {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, h:mma" );
                String timeString = sdf.format(pickupTime);
                sdf.applyPattern( "- h:mma" );
                time.setTitle( timeString + sdf.format( dropoffTime ) );
            }
        }
    }

    /**
     * A pickup flight takes priority over a dropoff flight, and the label joins the airline code
     * and flight number with no separator. Without either flight, the info line is hidden.
     */
    private void layoutFlightInfo( ElementBind elem, ScheduledFlight pickupFlight, ScheduledFlight dropoffFlight ) {
        View infoHolder = elem.holder.findViewById( R.id.flight_arrival_info_holder );
        if( infoHolder != null ) {
            if (pickupFlight != null) {
                infoHolder.setVisibility(View.VISIBLE);
                TextView arrival = (TextView)infoHolder.findViewById(R.id.flight_arrival_info);
                arrival.setText(getString(R.string.booking_selector_flight_arriving, pickupFlight.airlineCode + pickupFlight.flightNumber));
            }
            else if (dropoffFlight != null) {
                infoHolder.setVisibility(View.VISIBLE);
                TextView arrival = (TextView)infoHolder.findViewById(R.id.flight_arrival_info);
                arrival.setText(getString(R.string.booking_selector_flight_departing, dropoffFlight.airlineCode + dropoffFlight.flightNumber));
            }
            else {
                infoHolder.setVisibility( View.GONE );
            }
        }
    }

    /**
     * The row is enabled only when the lookup parameters are set. The price link depends on the
     * sum of the charge values: for example, charges of 25.0 and -25.0 total 0 and keep it hidden,
     * as does an empty array.
     */
    private void updateVehicleTypeLayout() {
        boolean lookupParamsSet = areLookupParamsSet();

        vehicle.setEnabled(lookupParamsSet);

        if( vehicleType != null ) {
            vehicle.setTitle(vehicleType.name != null ? vehicleType.name : "");
            vehicle.setSubtitle("");
            vehicle.setChecked( true );
        }
        else {
            vehicle.setTitle(getString(R.string.booking_selector_select_vehicle));
            vehicle.setSubtitle("");
            vehicle.setChecked( false );
        }

        if( charges == null ) {
            vehiclePriceDetails.setVisibility(View.INVISIBLE);
            vehiclePriceDetails.setClickable(false);
        }
        else {
            double total = 0;
            for (Charge charge : charges) {
                total += charge.value;
            }
            if (total == 0) {
                vehiclePriceDetails.setVisibility(View.INVISIBLE);
                vehiclePriceDetails.setClickable(false);
            }
            else {
                vehiclePriceDetails.setVisibility(View.VISIBLE);
                vehiclePriceDetails.setClickable(true);
            }


        }

    }

    private void updatePaymentTypeLayout() {
        // The card image is hidden first, so only the branches that set an image show it.
        ImageView creditCardView =
                (ImageView) payment.holder.findViewById(R.id.credit_card_image);

        if( creditCardView != null ) {
            creditCardView.setVisibility(View.GONE);
        }

        // A stored card takes priority over the payment type. The texts are tagged with the
        // "label" customization class before the row is customized.
        if( creditCard != null ) {
            payment.setChecked( true );
            payment.setTitle(creditCard.lastDigits);
            payment.setSubtitle("");
            payment.icon.setVisibility(View.VISIBLE);
            payment.title.setTag( R.id.customization_class, "label" );
            payment.subtitle.setTag( R.id.customization_class, "label" );

            if( creditCardView != null ) {
                creditCardView.setImageDrawable(ContextCompat.getDrawable(getActivity(), ImageUtil.getDrawableIdFromCreditCardType(creditCard.type)));
                creditCardView.setVisibility(View.VISIBLE);
            }

            CustomizerPipe.customize( payment.holder );
        }
        else if( paymentType != null ) {
            payment.setChecked( true );
            payment.setTitle(paymentType.name);
            payment.setSubtitle("");
            payment.icon.setVisibility(View.VISIBLE);

            if( creditCardView != null ) {
                creditCardView.setImageDrawable(ContextCompat.getDrawable(getActivity(), ImageUtil.getDrawableIdFromCreditCardType("")));
                creditCardView.setVisibility(View.VISIBLE);
            }
        }
        else {
            payment.setChecked(false);
            payment.setTitle(getString(R.string.booking_selector_select_payment));
            payment.setSubtitle("");
            if (creditCardView != null) {
                creditCardView.setVisibility(View.GONE);
            }

        }
    }

    private void updateNoteToDriverLayout() {
        // Shows the placeholder title until a non-empty note is set.
        if( noteToDriver.isEmpty() ) {
            driverNote.setTitle(getString(R.string.booking_selector_note_to_driver));
        }
        else {
            driverNote.setTitle( noteToDriver );
        }
    }

    private void updateLayoutBeforeRateLookup() {
        // The book view stays unclickable and shows progress until updateLayoutAfterRateLookup
        // runs.
        bookView.setClickable( false );
        bookViewProgress.setVisibility(View.VISIBLE);
        bookViewSeparator.setVisibility( View.VISIBLE );
        bookViewProgress.startAnimation();
        bookViewPrice.setVisibility(View.GONE);

        boolean lookupParamsSet = areLookupParamsSet();
        // Availability needs the lookup parameters, a vehicle and a payment type; a credit card
        // alone is not enough. For example, if bookingAvailable was false and all three are now
        // set, the flag flips to true, the delegate is told, and the book-now button is shown.
        if( !lookupParamsSet || vehicleType == null || paymentType == null ) {
            delegate.hideBookNowButton();

            if( bookingAvailable ) {
                bookingAvailable = false;
                delegate.bookingAvailabilityChanged();
            }
        }
        else {
            if( !bookingAvailable ) {
                bookingAvailable = true;
                delegate.bookingAvailabilityChanged();
            }
            delegate.showBookNowButton();
        }
    }

    private void updateLayoutAfterRateLookup() {
        boolean lookupParamsSet = areLookupParamsSet();
        // Acts only under the same conditions used for availability. Otherwise the progress
        // indicator set before the lookup stays as it is. formatCurrency is passed totalAmount
        // even when it is null, while the separator appears only for a non-null amount.
        if( lookupParamsSet && vehicleType != null && paymentType != null ) {
            bookView.setClickable( true );
            bookViewProgress.setVisibility(View.GONE);
            bookViewPrice.setVisibility(View.VISIBLE);
            bookViewPrice.setText(CurrencyUtils.formatCurrency(vehicleType.totalAmount));
            if (vehicleType.totalAmount != null) {
                bookViewSeparator.setVisibility(View.VISIBLE);
            } else {
                bookViewSeparator.setVisibility(View.GONE);
            }
        }
    }

    private boolean areLookupParamsSet() {
        // There are two ways to qualify: a pickup place, a dropoff place and a pickup time, or a
        // pickup place with both times and no dropoff place. For example, an airport pickup with a
        // flight gets its pickup time from the arrival, and adding a dropoff address then
        // satisfies the first way.
        boolean pickupDropoffAndTimeSet =
                (pickupAddress != null || pickupAirport != null) &&
                (dropoffAddress != null || dropoffAirport != null) &&
                pickupTime != null;
        boolean pickupAndTimesSet =
                (pickupAddress != null || pickupAirport != null) &&
                pickupTime != null &&
                dropoffTime != null;
        return pickupDropoffAndTimeSet || pickupAndTimesSet;
    }
}
