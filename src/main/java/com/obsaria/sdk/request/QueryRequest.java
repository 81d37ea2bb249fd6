/*
 * Builds the Bundle for a query transaction. Fields start empty, setters chain, and build writes
 * every field under fixed keys with TransactionType set to QUERY. QUERY_FIELDS and AUTH_FIELDS
 * name keys that build writes; PymtMethod is written but is in neither array.
 */
package com.obsaria.sdk.request;

import android.os.Bundle;

public class QueryRequest extends Request {

    /**
     * This field is public and not final. A builder copies its current value when the builder is
     * constructed.
     */
    public static String QUERY_TYPE = "QUERY";
    public static String[] QUERY_FIELDS = {"ServiceID", "PaymentID", "Amount", "CurrencyCode"};
    public static String[] AUTH_FIELDS = {"PaymentGateway", "Password"};

    public static class QueryBuilder {
        private final String transactionType = QUERY_TYPE;
        /**
         * These defaults mean every key is written even if its setter is never called.
         */
        private String pymtMethod = "";
        private String serviceId = "";
        private String paymentId = "";
        private String amount = "";
        private String currencyCode = "";
        private String paymentGateway = "";
        private String password = "";

        /**
         * A fresh Bundle on each call, so later setter calls do not change bundles already built.
         */
        public Bundle build() {
            Bundle bundle = new Bundle();

            bundle.putString("TransactionType", transactionType);

            bundle.putString("PymtMethod", pymtMethod);
            bundle.putString("ServiceID", serviceId);
            bundle.putString("Amount", amount);
            bundle.putString("CurrencyCode", currencyCode);
            bundle.putString("PaymentID", paymentId);

            bundle.putString("PaymentGateway", paymentGateway);
            bundle.putString("Password", password);
            return bundle;
        }

        /**
         * The setters store the value as given, null included, and return the builder for
         * chaining.
         */
        public QueryBuilder setPymtMethod(final String pymtMethod) {
            this.pymtMethod = pymtMethod;
            return this;
        }

        public QueryBuilder setServiceId(final String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public QueryBuilder setPaymentId(final String paymentId) {
            this.paymentId = paymentId;
            return this;
        }

        public QueryBuilder setAmount(final String amount) {
            this.amount = amount;
            return this;
        }

        public QueryBuilder setCurrencyCode(final String currencyCode) {
            this.currencyCode = currencyCode;
            return this;
        }

        public QueryBuilder setPaymentGateway(final String paymentGateway) {
            this.paymentGateway = paymentGateway;
            return this;
        }

        public QueryBuilder setPassword(final String password) {
            this.password = password;
            return this;
        }
    }
}
