/*
 * Holds a payment outcome on top of BaseResponse. status and message start as empty strings, while
 * txnExists and queryDesc stay null until they are set.
 */
package com.obsaria.sdk.response;

public class PaymentResult extends BaseResponse {
    private String status = "";
    private String message = "";
    private String txnExists;
    private String queryDesc;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTxnExists() {
        return txnExists;
    }

    public void setTxnExists(String txnExists) {
        this.txnExists = txnExists;
    }

    public String getQueryDesc() {
        return queryDesc;
    }

    public void setQueryDesc(String queryDesc) {
        this.queryDesc = queryDesc;
    }
}
