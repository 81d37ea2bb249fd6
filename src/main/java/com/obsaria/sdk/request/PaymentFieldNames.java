package com.obsaria.sdk.request;

/**
 * Field lists for signing a payment: HASH_FIELDS follow the password in the signature input, in
 * this order, and REMOVED_FIELDS are the credentials kept out of the payment url.
 */
public class PaymentFieldNames {
    public static String[] HASH_FIELDS = {"ServiceID", "PaymentID", "MerchantReturnURL",
            "MerchantApprovalURL", "MerchantUnApprovalURL", "Amount", "CurrencyCode"};
    public static String[] REMOVED_FIELDS = {"PaymentGateway", "Password"};
}
