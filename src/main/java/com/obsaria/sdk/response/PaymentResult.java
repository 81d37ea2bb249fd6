package com.obsaria.sdk.response;

/**
 * Status and message stay empty strings until they are set.
 */
public class PaymentResult extends BaseResponse {
    private String status = "";
    private String message = "";

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
