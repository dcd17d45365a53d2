/*
 * Drives ShowOpenLocalAdsDialog against a local HTTPS ads service. Each test opens the dialog with
 * an order string, waits for the signed request's reply, then fires the video's prepare and moves
 * the main looper's clock to check the countdown, close, go and release paths. The service is
 * started before and stopped after every test, and onPlayAds calls are counted in played.
 */
package com.caldavel.gmsupersdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.caldavel.adsservice.AdsService;
import com.caldavel.gmsupersdk.util.MResource;
import com.supersdk.presenter.SuperHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowOpenLocalAdsDialogTest {

    /**
     * Both the ad's key at the service and the order string the dialog is opened with, so the sign
     * matches.
     */
    private static final String KEY = "order-sn-key";
    private static final String VIDEO = "https://cdn.example/ad.mp4";
    private static final String VERTICAL_VIDEO = "https://cdn.example/ad-v.mp4";
    private static final String DOWNLOAD = "https://game.example/download";

    private final AdsService service = new AdsService();
    private Activity activity;
    private ShowOpenLocalAdsDialog ads;
    private Dialog dialog;
    private int played;

    @Before
    public void startService() throws Exception {
        SuperHelper.geApi().init("1001", "google", "com.example.game", "{\"super_user_id\":\"u42\"}");
        service.addAd("1001", new AdsService.Ad(KEY, VIDEO, VERTICAL_VIDEO, DOWNLOAD, 15));
        service.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopService() {
        // Stopping frees port 443 for the next test's server.
        service.stop();
    }

    private void open(String gameOrderSn) {
        ads = new ShowOpenLocalAdsDialog(activity, "o1", "Gems", "g1", gameOrderSn, "6", "");
        ads.setOnSuperWebAdsOnclickJsCallback(new ShowOpenLocalAdsDialog.OnSuperWebAdsOnclickJsCallback() {
            @Override
            public void onPlayAds(String biId, String orderId) {
                played++;
            }

            @Override
            public void onplayAdsZp(String biId, String orderId) {
            }
        });
        ads.show();
        // Rebound on each open, so view() and the helpers read the newest dialog.
        dialog = ShadowDialog.getLatestDialog();
    }

    private void await(BooleanSupplier replied) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Work posted to the main looper runs only when it is idled; poll every 20 ms for up to 10
        // seconds, and on timeout return and let the assertions fail.
        while (!replied.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void playAd() throws InterruptedException {
        open(KEY);
        play();
    }

    private void play() throws InterruptedException {
        await(() -> video().getVideoURIString() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // No media loads, so prepare is fired by hand before 5 seconds pass.
        video().getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private <T extends View> T view(String name) {
        return dialog.findViewById(MResource.getIdByName(activity, "id", name));
    }

    private org.robolectric.shadows.ShadowVideoView video() {
        return shadowOf((VideoView) view("sdk_pay_videoView"));
    }

    private String countdown() {
        return ((TextView) view("tx_show_times")).getText().toString();
    }

    @Test
    @Config(qualifiers = "land")
    public void playsTheSignedAdAndClosesOnlyAfterItsTime() throws InterruptedException {
        playAd();
        assertEquals(VIDEO, video().getVideoURIString());
        // The ad's time is 15 and play() idled 5 seconds, so 10 seconds are left.
        assertEquals("奖励视频观看10s", countdown());
        // Before the countdown ends, close neither fires onPlayAds nor dismisses.
        view("iv_show_close").performClick();
        assertEquals(0, played);
        assertTrue(dialog.isShowing());

        // 5 + 11 = 16 seconds, past the 15, so close and go appear, and close now fires the
        // callback once and dismisses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.VISIBLE, view("iv_show_close").getVisibility());
        assertEquals(View.VISIBLE, view("btn_go_gm").getVisibility());
        view("iv_show_close").performClick();
        assertEquals(1, played);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inPortraitATapBeforeTheReplyOpensNothingAndTheVerticalVideoPlays() throws InterruptedException {
        open(KEY);
        // The reply hasn't been handled yet, so there is no download link and a tap starts
        // nothing.
        view("sdk_pay_videoView").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        play();
        assertEquals(VERTICAL_VIDEO, video().getVideoURIString());
    }

    @Test
    public void aRequestSignedWithAnotherKeyShowsTheServiceMessage() throws InterruptedException {
        // The request is signed with another string, so the service answers 401 and its msg is
        // shown as a toast; no video is set and close stays inert.
        open("another-key");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("sign error", ShadowToast.getTextOfLatestToast());
        assertNull(video().getVideoURIString());
        view("iv_show_close").performClick();
        assertEquals(0, played);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void goOpensTheAdsDownloadLink() throws InterruptedException {
        playAd();
        view("btn_go_gm").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(DOWNLOAD), intent.getData());
    }

    @Test
    public void onDestroyAndBackReleaseTheDialogAndStopTheCountdown() throws InterruptedException {
        // Each pass opens a new dialog with playAd(), releases it, then idles 11 seconds: the
        // unchanged countdown and hidden close show the timer stopped.
        for (Runnable release : new Runnable[] {() -> ads.onDestroy(), () -> dialog.onBackPressed()}) {
            playAd();
            release.run();
            assertFalse(dialog.isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals("奖励视频观看10s", countdown());
            assertEquals(View.GONE, view("iv_show_close").getVisibility());
        }
    }
}
