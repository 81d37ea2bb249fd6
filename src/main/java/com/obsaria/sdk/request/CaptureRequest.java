/*
 * Builds the Bundle for a capture transaction. The builder holds each field until build writes all
 * of them under fixed keys, with TransactionType set to CAPTURE. The static arrays name the keys
 * of the capture and authentication groups, and all of these are keys that build writes.
 * PymtMethod is written but is in neither array.
 */
package com.obsaria.sdk.request;

import android.os.Bundle;

public class CaptureRequest extends Request {
    /**
     * This field is public and not final. Each new builder copies its current value when the
     * builder is created.
     */
    public static String CAPTURE_TYPE = "CAPTURE";
    public static String[] CAPTURE_FIELDS = {"ServiceID", "PaymentID", "Amount", "CurrencyCode"};
    public static String[] AUTH_FIELDS = {"PaymentGateway", "Password"};

    public static class CaptureBuilder {
        /**
         * Final, so every bundle from one builder carries the same transaction type.
         */
        private final String transactionType = CAPTURE_TYPE;
        /**
         * Unset fields keep these defaults and are still written by build, so every key is present
         * in the bundle.
         */
        private String pymtMethod = "";
        private String serviceId = "";
        private String paymentId = "";
        private String amount = "";
        private String currencyCode = "";
        private String paymentGateway = "";
        private String password = "";

        /**
         * Returns a new Bundle on each call, so the builder can be changed and built again without
         * altering earlier bundles.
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
         * Each setter returns the builder for chaining. A null argument is stored and written as
         * null.
         */
        public CaptureBuilder setPymtMethod(final String pymtMethod) {
            this.pymtMethod = pymtMethod;
            return this;
        }

        public CaptureBuilder setServiceId(final String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public CaptureBuilder setPaymentId(final String paymentId) {
            this.paymentId = paymentId;
            return this;
        }

        public CaptureBuilder setAmount(final String amount) {
            this.amount = amount;
            return this;
        }

        public CaptureBuilder setCurrencyCode(final String currencyCode) {
            this.currencyCode = currencyCode;
            return this;
        }

        public CaptureBuilder setPaymentGateway(final String paymentGateway) {
            this.paymentGateway = paymentGateway;
            return this;
        }

        public CaptureBuilder setPassword(final String password) {
            this.password = password;
            return this;
        }
    }
}
