/*
 * Runs a reward-ad flow under Robolectric. A logged-in player is set on the SDK holder, a local
 * HTTPS ads service is given an ad, and an ads dialog fetches and plays it; then a video dialog
 * plays a URL the game passes in. Both go through watch(), which fires the video's prepare by
 * hand, moves the main looper's clock past the countdown, and clicks go and close. The dialog
 * field must be reassigned after each show(), since view() and the other helpers read from it.
 */
package com.caldavel.gmsupersdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.caldavel.adsservice.AdsService;
import com.caldavel.gmsupersdk.dialog.ShowOpenLocalAdsDialog;
import com.caldavel.gmsupersdk.dialog.VideoDialog;
import com.caldavel.gmsupersdk.util.MResource;
import com.supersdk.presenter.SuperHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A game's part, with Robolectric as the host: a logged-in player watches the ads service's reward
 * video, then one the game names itself. Each step prints what the screen and the callback show.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoExample {

    private Activity activity;
    private Dialog dialog;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SuperHelper.geApi().init("1001", "google", "com.example.game", "{\"super_user_id\":\"u42\"}");
        AdsService service = new AdsService();
        // Game id 1001 matches the id given to init, so the service finds this ad; its first
        // string is the key the request must be signed with.
        service.addAd("1001", new AdsService.Ad("order-sn-key", "https://cdn.example/ad.mp4",
                "https://cdn.example/ad-v.mp4", "https://game.example/download", 15));
        service.start();

        // The fifth argument is the same string as the ad's key; opened with a different one, the
        // service answers with a sign error and no video is set.
        ShowOpenLocalAdsDialog ads = new ShowOpenLocalAdsDialog(activity, "o1", "Gems", "g1", "order-sn-key", "6", "");
        ads.setOnSuperWebAdsOnclickJsCallback(new ShowOpenLocalAdsDialog.OnSuperWebAdsOnclickJsCallback() {
            @Override
            public void onPlayAds(String biId, String orderId) {
                System.out.println("callback: onPlayAds");
            }

            @Override
            public void onplayAdsZp(String biId, String orderId) {
            }
        });
        ads.show();
        dialog = ShadowDialog.getLatestDialog();
        // The reply is handled through the main looper, which Robolectric runs only when idled, so
        // poll every 20 ms and idle until the video view has a URI or 10 seconds pass.
        long end = System.currentTimeMillis() + 10000;
        while (video().getVideoURIString() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.stop();
        watch("ads service");

        VideoDialog videoDialog = new VideoDialog(activity, "https://cdn.example/reward.mp4");
        // Milliseconds, so 10 seconds to watch.
        videoDialog.setTimeLeft(10000);
        videoDialog.setDownloadUrl("https://game.example/shop");
        videoDialog.setOnSuperWebAdsOnclickJsCallback(new VideoDialog.OnSuperWebAdsOnclickJsCallback() {
            @Override
            public void onPlayAds(String biId, String orderId) {
                System.out.println("callback: onPlayAds");
            }

            @Override
            public void onplayAdsZp(String biId, String orderId) {
            }
        });
        videoDialog.show();
        dialog = ShadowDialog.getLatestDialog();
        watch("game's video");
    }

    private void watch(String name) {
        System.out.println(name + ": video " + video().getVideoURIString() + ", " + text() + ", dialog showing " + dialog.isShowing());
        // No media is loaded here, so the prepared callback is fired by hand; what the dialog does
        // on prepare runs only from this call.
        video().getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("prepared, 5s later: " + text());
        // 5 + 11 = 16 seconds in all, past the ads service's 15 and this dialog's 10, so close and
        // go should be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        System.out.println("countdown over: " + text() + ", close shown " + shown("iv_show_close") + ", go shown " + shown("btn_go_gm"));
        view("btn_go_gm").performClick();
        System.out.println("go: browser opens " + shadowOf(activity).getNextStartedActivity().getData());
        // After the countdown, close dismisses the dialog and the callback prints onPlayAds.
        view("iv_show_close").performClick();
        System.out.println("close: dialog showing " + dialog.isShowing());
    }

    private View view(String name) {
        return dialog.findViewById(MResource.getIdByName(activity, "id", name));
    }

    private org.robolectric.shadows.ShadowVideoView video() {
        return shadowOf((VideoView) view("sdk_pay_videoView"));
    }

    private String text() {
        return ((TextView) view("tx_show_times")).getText().toString();
    }

    private boolean shown(String name) {
        return view(name).getVisibility() == View.VISIBLE;
    }
}
