/*
 * Shows the outcome of a booking or a cancellation in a fixed-size dialog that closes itself after
 * a delay. The caller sets the type, the date and, if wanted, the pickup details and callbacks
 * before showing it. onViewCreated restores type and date from saved state when there is any,
 * switches between the booked and canceled images and texts, prints the date and posts the
 * auto-close on a Handler. Only type and date are written to saved state; callbacks and pickup
 * data are not.
 */
package com.jalvator.laca.activities.main.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.jalvator.laca.R;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.Address;
import com.jalvator.laca.model.Airport;
import com.jalvator.laca.views.NoTitleDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Result dialog for a booking or a cancellation. setType and setDate must both be called before
 * the view is created, or onViewCreated throws IllegalStateException; a dialog the framework
 * recreates gets both back from its saved state.
 */
public class BookingResultDialogFragment extends NoTitleDialogFragment {

    private static final int CLOSE_DELAY = 5000; // 5 seconds

    /**
     * Accepted values for setType; any other value, including the initial -1, makes onViewCreated
     * throw.
     */
    public static final int CANCEL = 0;
    public static final int BOOKED = 1;


    /**
     * -1 marks the type as not yet set, since it matches neither CANCEL nor BOOKED.
     */
    private int dialogType = -1;

    private Date date;
    private Runnable onDismissOrCancel;
    private OnShareCallback onShareCallback;

    /**
     * Both pickup fields are passed unchanged to onShareCallback and stay null if their setters
     * were never called.
     */
    private Address pickupAddress;
    private Airport pickupAirport;

    /**
     * Runs the auto-close; its pending post is dropped when the dialog is dismissed.
     */
    private Handler handler;

    public BookingResultDialogFragment() {
    }

    public void setType(int dialogType) {
        this.dialogType = dialogType;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setOnDismissOrCancel(Runnable callback) {
        onDismissOrCancel = callback;
    }

    public void setOnShareCallback(OnShareCallback callback) {
        onShareCallback = callback;
    }

    public void setPickupAddress(Address address) {
        pickupAddress = address;
    }

    public void setPickupAirport(Airport airport) {
        pickupAirport = airport;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_booking_result, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved values replace whatever the setters left, so a recreated dialog shows what it
        // showed before; these keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            dialogType = savedInstanceState.getInt("dialog type");
            date = (Date) savedInstanceState.getSerializable("date");
        }

        // INVISIBLE keeps the hidden image and text in the layout, so switching between them does
        // not shift other views. Only the cancel case touches the share button; in the booked case
        // it keeps the visibility set in the layout.
        switch (dialogType) {
            case CANCEL: {
                view.findViewById(R.id.booked_image).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.canceled_image).setVisibility(View.VISIBLE);
                view.findViewById(R.id.text_is_booked).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.text_is_canceled).setVisibility(View.VISIBLE);
                view.findViewById(R.id.share_button).setVisibility(View.GONE);
                break;
            }
            case BOOKED: {
                view.findViewById(R.id.booked_image).setVisibility(View.VISIBLE);
                view.findViewById(R.id.canceled_image).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.text_is_booked).setVisibility(View.VISIBLE);
                view.findViewById(R.id.text_is_canceled).setVisibility(View.INVISIBLE);
                break;
            }
            default: {
                throw new IllegalStateException("Dialog type not set!");
            }
        }

        // Checked after the type, so a dialog with neither set reports the missing type first.
        if (date == null) {
            throw new IllegalStateException("Date not set!");
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // The pattern gives the abbreviated month and a two-digit day in the default locale; year
        // and time are not shown.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
        ((TextView)view.findViewById(R.id.booking_date)).setText(sdf.format(date));

        // Closes the dialog by itself after CLOSE_DELAY (5000 ms) unless it is closed first, also
        // when the user has left the app by then.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss();
            }
        }, CLOSE_DELAY);

        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                handler.removeCallbacksAndMessages(null);
            }
        });
        view.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a callback the share button does nothing; the pickup values may be null.
                if (onShareCallback != null) onShareCallback.onShare(pickupAddress, pickupAirport);
            }
        });

        CustomizerPipe.customize(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A caller that relies on callbacks or pickup data must set them again after the framework
        // recreates the dialog, because only these two values are kept.
        outState.putInt("dialog type", dialogType);
        outState.putSerializable("date", date);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        handler.removeCallbacksAndMessages(null);

        // Runs on every dismissal, whether by timer or by close button; after a cancel it has run
        // already. A null callback means there is nothing to notify.
        if (onDismissOrCancel != null) {
            onDismissOrCancel.run();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (onDismissOrCancel != null) {
            onDismissOrCancel.run();
            // onDismiss follows every cancel; the callback runs once for the one closing.
            onDismissOrCancel = null;
        }
    }

    @Override
    protected boolean useDefaultSize() {
        // getDimension returns pixels as a float, and the cast truncates, so 300.7 becomes 300.
        int width = (int)getResources().getDimension(R.dimen.booking_results_dialog_width);
        int height = (int)getResources().getDimension(R.dimen.booking_results_dialog_height);

        // getDialog() must return a dialog here, so this only works while the fragment has created
        // one.
        Window window = getDialog().getWindow();
        window.setLayout(width, height);

        return false;
    }

    /**
     * Receives the pickup address and airport when the share button is tapped. The cancel layout
     * hides that button.
     */
    public interface OnShareCallback {
        public void onShare(Address pickup, Airport airport);
    }
}
