/*
 * Binds one reservation into a ride list row and opens the matching ride screen when the row is
 * tapped. The constructor looks up the row's views once and sets a click listener that reads
 * whichever reservation the last setReservation call stored, so a tap before any binding does
 * nothing. setReservation writes every label and resets each visibility it touches, because a
 * recycled holder may still show the state of an earlier row. In-progress rides open the tracking
 * screen with the reservation JSON, and other rides open the details screen with the id alone.
 */
package com.jalvator.laca.activities.viewholders;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalvator.laca.App;
import com.jalvator.laca.R;
import com.jalvator.laca.activities.RideDetailsActivity;
import com.jalvator.laca.activities.TrackRideActivity;
import com.jalvator.laca.activities.interfaces.TogglesDrawer;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.Reservation;
import com.jalvator.laca.model.StoredAddress;
import com.jalvator.laca.util.CurrencyUtils;

import java.text.SimpleDateFormat;

public class MyRideCellViewHolder extends RecyclerView.ViewHolder {
    private TextView idLabel;
    private TextView pickupLabel;
    private TextView dropoffLabel;
    private TextView priceLabel;
    private TextView timeLabel;
    private View stateHolder;
    private View separator;
    private Reservation reservation;

    public MyRideCellViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // we'll open the ride screen, but as well we'll close the menu drawer
                if (reservation != null) {
                    Context ctx = itemView.getContext();
                    Intent intent;
                    // The reservation's in-progress state picks the screen, and only the tracking
                    // screen also receives the full reservation JSON besides the id.
                    if (reservation.isInProgressState()) {
                        intent = new Intent(ctx, TrackRideActivity.class);
                        intent.putExtra(TrackRideActivity.RESERVATION_ID_KEY, reservation.id);
                        intent.putExtra(TrackRideActivity.RESERVATION_JSON_KEY, reservation.getData().toString());
                    } else {
                        intent = new Intent(ctx, RideDetailsActivity.class);
                        intent.putExtra(RideDetailsActivity.RESERVATION_ID_KEY, reservation.id);
                    }

                    // The drawer is closed before the new screen starts, and only when the hosting
                    // context implements TogglesDrawer; any other context starts the activity and
                    // leaves the drawer as it was.
                    if (ctx instanceof TogglesDrawer) {
                        TogglesDrawer drawer = (TogglesDrawer)ctx;
                        drawer.closeDrawer();
                    }
                    ctx.startActivity(intent);
                }
            }
        });
        idLabel = (TextView)itemView.findViewById(R.id.id_label);
        pickupLabel = (TextView)itemView.findViewById(R.id.pickup_label);
        dropoffLabel = (TextView)itemView.findViewById(R.id.dropoff_label);
        stateHolder = itemView.findViewById(R.id.state_holder);
        timeLabel = (TextView)itemView.findViewById(R.id.time_label);
        priceLabel = (TextView)itemView.findViewById(R.id.price_label);
        separator = itemView.findViewById(R.id.vertical_separator);

        CustomizerPipe.customize(itemView);
    }

    public Reservation getReservation() {
        return reservation;
    }

    public void setReservation(Reservation reservation) {
        this.reservation = reservation;

        idLabel.setText("#" + reservation.confirmationNumber);
        pickupLabel.setText(getAddress(reservation.pickupAddress));
        dropoffLabel.setText(getAddress(reservation.dropoffAddress));
        // The check reads the label text, so the fallback text covers both a null drop-off address
        // and one with neither a name nor a street, since getAddress returns "" for both.
        if ("".equals(dropoffLabel.getText())) {
            // we don't have drop-off address so let's show default text instead of empty value
            dropoffLabel.setText(App.getContext().getString(R.string.ride_no_dropoff));
        }
        // and the price
        priceLabel.setText(CurrencyUtils.formatCurrency(reservation.totalAmount));

        // the date and time
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, h:mma");
        // With an English locale a pickup time is shown as text such as "March 5, 3:07PM".
        timeLabel.setText(sdf.format(reservation.pickupTime));
        // Both views are made visible first so every bind starts from the same state before the
        // branch below hides one of them.
        timeLabel.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);

        if (reservation.isInProgressState()) {
            stateHolder.setVisibility(View.VISIBLE);
            separator.setVisibility(View.GONE);
        } else {
            // show separator and hide state holder in case this View Holder was used with In Progress Ride cell
            stateHolder.setVisibility(View.GONE);
            separator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prefers the stored name over the street: name "Home" with street "1 Main St" gives "Home",
     * an empty name gives "1 Main St", and a null address or one with both empty gives "".
     */
    private String getAddress(StoredAddress addr) {
        if(addr == null)
            return "";

        // we'll show the address name if it's available, else we'll show the street
        if(addr.name != null && addr.name.length() > 0)
            return addr.name;
        else if(addr.street != null && addr.street.length() > 0)
            return addr.street;

        return "";
    }
}
