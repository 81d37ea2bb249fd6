/*
 * Checkout success type, and it adds nothing to BaseResponse.
 */
package com.obsaria.sdk.response;

public class CheckoutResult extends BaseResponse {
}
