/*
 * Gson model that pairs a pre-checkout id with its list of CardInfo entries; cards stays null when
 * the JSON has no Cards array.
 */
package com.obsaria.demosdk.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PreCheckout {

    @SerializedName("PreCheckoutId")
    @Expose
    private String preCheckoutId;
    @SerializedName("Cards")
    @Expose
    private List<CardInfo> cards = null;

    public String getPreCheckoutId() {
        return preCheckoutId;
    }

    public List<CardInfo> getCards() {
        return cards;
    }
}
