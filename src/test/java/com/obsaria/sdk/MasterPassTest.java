/*
 * Tests the MasterPass lightbox screen and the MasterPass button under Robolectric. start opens
 * the screen from a fresh Activity with fixed tokens and setRequestBasic(false). The tests then
 * inspect the HTML loaded into its WebView, play that page to its callback, and drive the
 * back-and-exit dialog. The last test checks that both MasterPassButton constructors set the same
 * button art as the background.
 */
package com.obsaria.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.obsaria.library.res.R;
import com.obsaria.sdk.masterpass.MasterPassActivity;
import com.obsaria.sdk.request.MasterPassRequest;
import com.obsaria.stubs.HostStub;
import com.obsaria.stubs.WebViewStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MasterPassTest {
    private Activity merchant;

    @Before
    public void setUp() {
        merchant = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private MasterPassActivity start() {
        PaymentClient.getInstance().startMasterPass(new MasterPassRequest.MasterPassBuilder()
                .setCheckoutId("checkout-7").setReqToken("req-42").setPairingToken("pair-9")
                .setCallbackUrl("https://shop.test/mp").setLightboxJsUrl("https://wallet.test/lightbox.js")
                .setRequestBasic(false).build(), merchant);
        return HostStub.startRequested(merchant, MasterPassActivity.class);
    }

    @Test
    public void lightboxPageIsFilledAndItsCallbackFinishesWith555() throws Exception {
        MasterPassActivity screen = start();
        // The lightbox is loaded as inline HTML data, not as a url, so the test reads the last
        // loadData content.
        String page = shadowOf(screen.getWebView()).getLastLoadData().data;
        assertTrue(page.contains("src=\"https://wallet.test/lightbox.js\""));
        assertTrue(page.contains("\"requestToken\": \"req-42\",\"pairingRequestToken\": \"pair-9\","
                + "\"merchantCheckoutId\": \"checkout-7\",\"requestBasicCheckout\": false,"
                + "\"callbackUrl\": \"https://shop.test/mp\""));
        // No ${ may remain, meaning every template slot in the page was filled from the request.
        assertFalse(page.contains("${"));

        // Playing the page reaches its callback, which is expected to finish the screen with 555,
        // mpstatus success and the request token as oauth_token.
        WebViewStub.play(screen.getWebView());
        assertEquals(555, shadowOf(screen).getResultCode());
        assertEquals("success", shadowOf(screen).getResultIntent().getStringExtra("mpstatus"));
        assertEquals("req-42", shadowOf(screen).getResultIntent().getStringExtra("oauth_token"));
    }

    @Test
    public void backThenExitFinishesWith999() {
        MasterPassActivity screen = start();
        screen.onBackPressed();
        // The negative button keeps the screen open; only the positive button in the second dialog
        // finishes it, with -999 both as result code and as TxnStatus.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-999, shadowOf(screen).getResultCode());
        assertEquals(-999, shadowOf(screen).getResultIntent().getIntExtra("TxnStatus", 0));
    }

    @Test
    public void masterPassButtonShowsTheButtonArtFromCodeAndLayout() {
        // One button is built in code and the other from an attribute set, as layout inflation
        // would do; both must end up with the same drawable resource.
        MasterPassButton[] buttons = {new MasterPassButton(merchant),
                new MasterPassButton(merchant, Robolectric.buildAttributeSet().build())};
        for (MasterPassButton button : buttons) {
            Drawable background = button.getBackground();
            assertEquals(R.drawable.mcpp_wllt_btn_chk_166x038px, shadowOf(background).getCreatedFromResId());
        }
    }
}
