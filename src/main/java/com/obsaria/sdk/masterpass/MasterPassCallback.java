/*
 * Adds the hand-off of the filled lightbox HTML to the generic page callback.
 */
package com.obsaria.sdk.masterpass;

import com.obsaria.sdk.callback.Callback;

public interface MasterPassCallback extends Callback {

    void onLightboxHtml(final String html);
}
