/*
 * Binds a StoredAddress to a row built from a ViewWrap. addOnWrapView takes the icon, title and
 * separator views and hides the subtitle; afterwards setAddress fills the label and icon, and
 * setLast toggles the separator. Both setters use those captured views, so addOnWrapView has to
 * run first.
 */
package com.jalvator.laca.activities.main.viewwrappers;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvator.laca.R;
import com.jalvator.laca.model.StoredAddress;

public class StoredAddressViewWrapper extends BaseViewWrapper {

    private StoredAddress address;

    private View separator;

    private ImageView icon;
    private TextView nameLabel;

    @Override
    protected void addOnWrapView(ViewWrap viewWrap) {
        icon = viewWrap.getIcon();
        nameLabel = viewWrap.getTitle();
        separator = viewWrap.getSeparator();

        icon.setVisibility(View.VISIBLE);
        nameLabel.setVisibility(View.VISIBLE);
        viewWrap.getSubtitle().setVisibility(View.GONE);
    }

    public void setLast(boolean isLast) {
        separator.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
    }

    public void setAddress(StoredAddress address) {
        this.address = address;

        // Falls back to the street when the name is null or empty, and to an empty string when the
        // street is null as well.
        if (address.name == null || address.name.length() == 0) {
            nameLabel.setText(address.street != null ? address.street : "");
        } else {
            nameLabel.setText(address.name);
        }

        // A switch on a String throws NullPointerException when type is null; any value other than
        // "home" or "work" gets the favourite icon.
        switch (address.type) {
            case "home": {
                icon.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.home));
                icon.clearColorFilter();
                break;
            }
            case "work": {
                icon.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.work));
                icon.clearColorFilter();
                break;
            }
            default: {
                icon.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.favourite));
                icon.clearColorFilter();
                break;
            }
        }
    }

    public StoredAddress getAddress() {
        return address;
    }
}
