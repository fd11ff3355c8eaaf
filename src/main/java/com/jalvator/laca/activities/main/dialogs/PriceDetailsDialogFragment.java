package com.jalvator.laca.activities.main.dialogs;

import com.jalvator.laca.model.Charge;
import com.jalvator.laca.views.NoTitleDialogFragment;

// SKELETON: to be written in full (issue 5).
public class PriceDetailsDialogFragment extends NoTitleDialogFragment {
    public void setCharges(Charge[] charges) {}
    public void setAmount(Double amount) {}
}
