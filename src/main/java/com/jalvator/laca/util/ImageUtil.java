package com.jalvator.laca.util;

import android.support.annotation.DrawableRes;

import com.jalvator.laca.R;

public class ImageUtil {

    /**
     * The card brand's image; any other type, null included, gets the generic card.
     */
    @DrawableRes
    public static int getDrawableIdFromCreditCardType(String type) {
        if ("visa".equalsIgnoreCase(type)) {
            return R.drawable.credit_card_visa;
        }
        if ("mastercard".equalsIgnoreCase(type)) {
            return R.drawable.credit_card_mastercard;
        }
        if ("amex".equalsIgnoreCase(type)) {
            return R.drawable.credit_card_amex;
        }
        return R.drawable.credit_card_generic;
    }
}
