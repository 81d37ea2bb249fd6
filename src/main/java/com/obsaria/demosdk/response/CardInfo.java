/*
 * Gson model for one saved card, holding its last four digits, card id and brand name read from
 * the capitalised JSON keys; a field stays null when its key is absent.
 */
package com.obsaria.demosdk.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardInfo {

    @SerializedName("LastFour")
    @Expose
    private String lastFour;
    @SerializedName("CardId")
    @Expose
    private String cardId;
    @SerializedName("BrandName")
    @Expose
    private String brandName;

    public String getLastFour() {
        return lastFour;
    }

    public String getCardId() {
        return cardId;
    }

    public String getBrandName() {
        return brandName;
    }
}
