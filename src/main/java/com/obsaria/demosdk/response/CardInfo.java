package com.obsaria.demosdk.response;

/**
 * One card entry within a PreCheckout; values are exposed through getters only, with no setters.
 */
public class CardInfo {

    @com.b.a.a.b(a = "LastFour")
    @com.b.a.a.a
    private String lastFour;
    @com.b.a.a.b(a = "CardId")
    @com.b.a.a.a
    private String cardId;
    @com.b.a.a.b(a = "BrandName")
    @com.b.a.a.a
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
