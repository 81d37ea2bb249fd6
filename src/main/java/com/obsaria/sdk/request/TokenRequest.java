/*
 * Builds the Bundle for a token request from chained setters. Unlike the capture and query
 * builders, it writes no TransactionType key. build writes all eight fields, tokens and amount
 * along with the authentication pair named by AUTH_FIELDS.
 */
package com.obsaria.sdk.request;

import android.os.Bundle;

public class TokenRequest extends Request {

    /**
     * Names the authentication keys that build writes last.
     */
    public static String[] AUTH_FIELDS = {"PaymentGateway", "Password"};

    public static class TokenBuilder {
        /**
         * Each field starts empty and is written by build even if never set.
         */
        private String tokenType = "";
        private String serviceId = "";
        private String token = "";
        private String paymentDesc = "";
        private String amount = "";
        private String currencyCode = "";
        private String paymentGateway = "";
        private String password = "";

        /**
         * Creates a new Bundle each time, so one builder can produce several independent bundles.
         */
        public Bundle build() {
            Bundle bundle = new Bundle();

            bundle.putString("CurrencyCode", currencyCode);
            bundle.putString("ServiceID", serviceId);
            bundle.putString("Token", token);
            bundle.putString("TokenType", tokenType);
            bundle.putString("PaymentDesc", paymentDesc);
            bundle.putString("Amount", amount);

            bundle.putString("PaymentGateway", paymentGateway);
            bundle.putString("Password", password);
            return bundle;
        }

        /**
         * The setters keep the given value, null included, and return the builder so calls can be
         * chained.
         */
        public TokenBuilder setServiceId(final String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public TokenBuilder setToken(final String token) {
            this.token = token;
            return this;
        }

        public TokenBuilder setTokenType(final String tokenType) {
            this.tokenType = tokenType;
            return this;
        }

        public TokenBuilder setPaymentDesc(final String paymentDesc) {
            this.paymentDesc = paymentDesc;
            return this;
        }

        public TokenBuilder setAmount(final String amount) {
            this.amount = amount;
            return this;
        }

        public TokenBuilder setCurrencyCode(final String currencyCode) {
            this.currencyCode = currencyCode;
            return this;
        }

        public TokenBuilder setPaymentGateway(final String paymentGateway) {
            this.paymentGateway = paymentGateway;
            return this;
        }

        public TokenBuilder setPassword(final String password) {
            this.password = password;
            return this;
        }
    }
}
