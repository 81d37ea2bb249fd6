/*
 * Fixes the WebView contract to MasterPassCallback for the lightbox flow.
 */
package com.obsaria.sdk.masterpass;

import com.obsaria.sdk.callback.WebViewCallback;

interface LightboxContract extends WebViewCallback<MasterPassCallback> {
}
