package com.obsaria.sdk.response;

/**
 * What the gateway answered: its status and message, and the whole answer as JSON.
 */
public class BaseResponse {
    private String txnStatus;
    private String txnMessage;
    private String rawResponse;

    public String getTxnStatus() {
        return txnStatus;
    }

    public void setTxnStatus(String txnStatus) {
        this.txnStatus = txnStatus;
    }

    public String getTxnMessage() {
        return txnMessage;
    }

    public void setTxnMessage(String txnMessage) {
        this.txnMessage = txnMessage;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }
}
