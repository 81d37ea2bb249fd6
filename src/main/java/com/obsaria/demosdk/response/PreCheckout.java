package com.obsaria.demosdk.response;

import java.util.List;

public class PreCheckout {

    @com.b.a.a.b(a = "PreCheckoutId")
    @com.b.a.a.a
    private String preCheckoutId;
    @com.b.a.a.b(a = "Cards")
    @com.b.a.a.a
    private List<CardInfo> cards = null;

    public String getPreCheckoutId() {
        return preCheckoutId;
    }

    public List<CardInfo> getCards() {
        return cards;
    }
}
