/*
 * Builds the extras Bundle that MasterPassActivity and LightboxInteractor read. The tokens,
 * checkout id, callback URL, script URL and basic-checkout flag fill the lightbox template, and
 * the exit texts set the exit dialog. Each value goes under the key those classes look up.
 */
package com.obsaria.sdk.request;

import android.os.Bundle;

public class MasterPassRequest extends Request {

    public static class MasterPassBuilder {
        /**
         * Non-null defaults keep LightboxInteractor's String.replace calls from throwing when a
         * value was never set.
         */
        private String checkoutId = "";
        private String callbackUrl = "";
        private String reqToken = "";
        private String pairingToken = "";
        private String lightboxJsUrl = "";
        private String exitTitle = "";
        private String exitMessage = "";

        /**
         * Defaults to true, and LightboxInteractor writes it into the template as the text true or
         * false.
         */
        private boolean requestBasic = true;

        public Bundle build() {
            Bundle bundle = new Bundle();

            bundle.putString("MasterPassCheckoutId", checkoutId);
            // This is the prefix that LightboxInteractor matches page URLs against to end the flow
            // with code 555.
            bundle.putString("MasterPassLightBoxCallBackURL", callbackUrl);
            bundle.putString("ReqToken", reqToken);
            bundle.putString("PairingToken", pairingToken);
            bundle.putString("MasterPassLightBoxJSURL", lightboxJsUrl);
            bundle.putBoolean("MasterPassLightBoxRequestBasic", requestBasic);
            // Empty exit texts make MasterPassActivity fall back to its resource strings.
            bundle.putString("ExitMessage", exitMessage);
            bundle.putString("ExitTitle", exitTitle);

            return bundle;
        }

        public MasterPassBuilder setCheckoutId(final String checkoutId) {
            this.checkoutId = checkoutId;
            return this;
        }

        public MasterPassBuilder setRequestBasic(final boolean requestBasic) {
            this.requestBasic = requestBasic;
            return this;
        }

        public MasterPassBuilder setCallbackUrl(final String callbackUrl) {
            this.callbackUrl = callbackUrl;
            return this;
        }

        public MasterPassBuilder setLightboxJsUrl(final String lightboxJsUrl) {
            this.lightboxJsUrl = lightboxJsUrl;
            return this;
        }

        public MasterPassBuilder setPairingToken(final String pairingToken) {
            this.pairingToken = pairingToken;
            return this;
        }

        public MasterPassBuilder setReqToken(final String reqToken) {
            this.reqToken = reqToken;
            return this;
        }
    }
}
