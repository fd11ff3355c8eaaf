/*
 * Inflates dialog_price_details and adds one layout_price_details_row per charge to
 * charges_holder, in array order. Each charge value and the total are formatted with
 * CurrencyUtils.formatCurrency. The close button dismisses the dialog.
 */
package com.jalvator.laca.activities.main.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvator.laca.R;
import com.jalvator.laca.customizer.CustomizerPipe;
import com.jalvator.laca.model.Charge;
import com.jalvator.laca.util.CurrencyUtils;
import com.jalvator.laca.views.NoTitleDialogFragment;

/**
 * Lists each charge of a price with its value, then the total. setCharges and setAmount must be
 * called before the dialog is shown; the view is built from them each time it is created.
 */
public class PriceDetailsDialogFragment extends NoTitleDialogFragment {

    /**
     * The array's order is the order the rows appear in.
     */
    private Charge[] charges;
    private Double amount;

    public void setCharges(Charge[] charges) {
        this.charges = charges;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_price_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewGroup chargesHolder = (ViewGroup) view.findViewById(R.id.charges_holder);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (Charge charge : charges) {
            // The row is inflated with chargesHolder as parent but not attached, so it gets that
            // parent's layout params and is added explicitly below.
            View row = inflater.inflate(R.layout.layout_price_details_row, chargesHolder, false);
            ((TextView) row.findViewById(R.id.name)).setText(charge.name);
            ((TextView) row.findViewById(R.id.value)).setText(CurrencyUtils.formatCurrency(charge.value));
            chargesHolder.addView(row);
        }
        ((TextView) view.findViewById(R.id.total_amount)).setText(CurrencyUtils.formatCurrency(amount));

        // Close only dismisses the dialog; nothing is reported back to its host.
        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Runs after the charge rows are added, so they are customized with the rest of the view.
        CustomizerPipe.customize(this);
    }

    @Override
    protected boolean useWrapContent() {
        return true;
    }
}
