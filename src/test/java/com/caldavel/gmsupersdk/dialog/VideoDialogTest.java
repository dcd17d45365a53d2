/*
 * Drives VideoDialog with a URL it is handed, with no service. The constructor shows the loading
 * dialog and show() opens the video dialog. Each test then fires the video's prepare by hand and
 * moves the main looper's clock to check the countdown, the shared dialog-open flag, the scaled
 * layout and the links.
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

import com.caldavel.gmsupersdk.constant.Config;
import com.caldavel.gmsupersdk.util.MResource;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoDialogTest {

    private static final String VIDEO = "https://cdn.example/reward.mp4";
    private static final String DOWNLOAD = "https://game.example/download";

    private Activity activity;
    private VideoDialog videoDialog;
    private Dialog loading;
    private Dialog dialog;
    private int played;

    @Before
    public void openDialog() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        videoDialog = new VideoDialog(activity, VIDEO);
        // The constructor has already shown the loading dialog, so the latest dialog here is it;
        // after show() the latest is the video dialog.
        loading = ShadowDialog.getLatestDialog();
        // 15 seconds, in milliseconds.
        videoDialog.setTimeLeft(15000);
        videoDialog.setOnSuperWebAdsOnclickJsCallback(new VideoDialog.OnSuperWebAdsOnclickJsCallback() {
            @Override
            public void onPlayAds(String biId, String orderId) {
                played++;
            }

            @Override
            public void onplayAdsZp(String biId, String orderId) {
            }
        });
        videoDialog.show();
        dialog = ShadowDialog.getLatestDialog();
    }

    private <T extends View> T view(String name) {
        return dialog.findViewById(MResource.getIdByName(activity, "id", name));
    }

    private void prepareAndWait(Duration time) {
        shadowOf((VideoView) view("sdk_pay_videoView")).getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void playsTheVideoAndClosesOnlyAfterTheCountdown() {
        assertTrue(Config.getInstance().isDialogOpen());
        assertTrue(loading.isShowing());
        assertEquals(VIDEO, shadowOf((VideoView) view("sdk_pay_videoView")).getVideoURIString());
        // The default display is portrait, so UIUtils scales widths by width / 1080; on a 540 px
        // wide display the 90 px close icon would be 45.
        float scale = activity.getResources().getDisplayMetrics().widthPixels / 1080f;
        assertEquals((int) (90 * scale), view("iv_show_close").getLayoutParams().width);

        prepareAndWait(Duration.ofSeconds(5));
        // Preparing the video hides the loading dialog.
        assertFalse(loading.isShowing());
        // 15000 ms less the 5 seconds idled leaves 10 seconds.
        assertEquals("奖励视频观看10s", ((TextView) view("tx_show_times")).getText().toString());
        view("iv_show_close").performClick();
        assertEquals(0, played);
        assertTrue(dialog.isShowing());

        // 16 seconds in all, past 15, so close and go appear; close then fires onPlayAds once,
        // dismisses, and clears the dialog-open flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.VISIBLE, view("iv_show_close").getVisibility());
        assertEquals(View.VISIBLE, view("btn_go_gm").getVisibility());
        view("iv_show_close").performClick();
        assertEquals(1, played);
        assertFalse(dialog.isShowing());
        assertFalse(Config.getInstance().isDialogOpen());
    }

    @Test
    public void beforeThePrepareATapWithoutALinkOpensNothingAndBackClosesTheDialogAndItsLoading() {
        // No download link was set, so a tap on the video starts nothing.
        view("sdk_pay_videoView").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.onBackPressed();
        // Idling runs what back posted, after which both dialogs are gone and the flag is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(loading.isShowing());
        assertFalse(Config.getInstance().isDialogOpen());
    }

    @Test
    public void goAndATapOnTheVideoOpenTheDownloadLink() {
        videoDialog.setDownloadUrl(DOWNLOAD);
        // 16 seconds, past the 15-second countdown, so go is visible; then both go and a tap on
        // the video open the link with ACTION_VIEW.
        prepareAndWait(Duration.ofSeconds(16));
        for (String name : new String[] {"btn_go_gm", "sdk_pay_videoView"}) {
            view(name).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(DOWNLOAD), intent.getData());
        }
    }
}
