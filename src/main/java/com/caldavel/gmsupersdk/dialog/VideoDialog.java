/*
 * Plays a reward video from a URL given at construction in a full-screen dialog and holds the
 * close icon back until a countdown ends. The constructor inflates the layout and calls initViews,
 * which shows a loading indicator and starts loading at once. setTimeLeft and setDownloadUrl are
 * read later: onPrepared starts the countdown from timeLeftInMillis and each tap reads
 * downloadUrl. Timer callbacks post their view changes through mHandler, whose queue openBrowser
 * and dismiss both clear. Config's dialog-open flag is set by show and cleared on dismiss or
 * cancel.
 */
package com.caldavel.gmsupersdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.caldavel.floatutil.FloatLogLevel;
import com.caldavel.floatutil.StudyFloatUtilManager;
import com.caldavel.gmsupersdk.constant.Config;
import com.caldavel.gmsupersdk.util.MResource;
import com.caldavel.gmsupersdk.util.adaptation.UIUtils;

import java.lang.ref.WeakReference;

public class VideoDialog {

    private Button btnGoGM;
    private TextView txShowTimes;
    private VideoView videoView;
    private ImageView ivShowClose;
    private View view;
    private Dialog dialog;
    /**
     * Held weakly so the dialog does not keep the Activity alive; every use reads it through
     * activity.get().
     */
    private WeakReference<Activity> activity;
    private CountDownTimer countDownTimer;
    private long timeLeftInMillis = 0;
    private Handler mHandler;
    OnSuperWebAdsOnclickJsCallback onSuperWebAdsOnclickJsCallback;
    private String videoUrl;
    private String downloadUrl;
    private boolean isComplete = false;
    private int currentPosition=0;
    

    /**
     * The context must be an Activity or the cast throws; the video starts loading inside this
     * constructor, before any setter can run.
     */
    public VideoDialog(Context context, String url) {
        this.activity = new WeakReference<>((Activity) context);
        this.videoUrl = url;
        dialog = new Dialog(context, MResource.getIdByName(context, "style", "gm_CustomDialog"));
        dialog.setCancelable(true);
        // Back cancels the dialog without dismiss(), so this releases what dismiss() does, clears
        // the dialog-open flag and hides a loading indicator that no prepare will hide.
        dialog.setOnCancelListener(dialogInterface -> {
            Config.getInstance().setDialogOpen(false);
            Config.getInstance().hideLoading(activity.get());
            dismiss();
        });
        try {
            view = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "sdk_dialog_h5_video"), null);
        } catch (Exception e) {
            StudyFloatUtilManager.getInstance().pushData(FloatLogLevel.Error, e.toString());
        }
        // If inflation failed, initViews is skipped and every view field stays null.
        if (view == null) {
            return;
        }
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attributes);
        window.setGravity(Gravity.CENTER);
        dialog.setContentView(view);
        UIUtils.getInstance(context).register(view);
        dialog.setCanceledOnTouchOutside(false);
        // Bound to the constructing thread's looper; the timer's view updates are posted here.
        mHandler = new Handler();

        initViews();
    }

    private void setScreenOrientation() {
        if (activity.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void initViews() {
        videoView = view.findViewById(MResource.getIdByName(activity.get(), "id", "sdk_pay_videoView"));
        ivShowClose = view.findViewById(MResource.getIdByName(activity.get(), "id", "iv_show_close"));
        txShowTimes = view.findViewById(MResource.getIdByName(activity.get(), "id", "tx_show_times"));
        btnGoGM = view.findViewById(MResource.getIdByName(activity.get(), "id", "btn_go_gm"));
        // Hidden again by onPrepared, onError or the cancel listener.
        Config.getInstance().showLoading(activity.get());
        Log.i("Api", "url1" + videoUrl);
        playVideo(videoUrl);

        Log.i("Api", "url2" + videoUrl);

        btnGoGM.setOnClickListener(view -> openBrowser(activity.get(), downloadUrl));
        videoView.setOnClickListener(view -> openBrowser(activity.get(), downloadUrl));

        ivShowClose.setOnClickListener(view -> {
            if (isComplete) {
                if (onSuperWebAdsOnclickJsCallback != null) {
                    onSuperWebAdsOnclickJsCallback.onPlayAds("", "");
                    dismiss();
                }
            }
        });
    }

    private void playVideo(String url) {
        Uri uri = Uri.parse(url);
        videoView.setVideoURI(uri);
        Log.i("Api", "url" + url);
        videoView.setOnPreparedListener(mediaPlayer -> {
            Config.getInstance().hideLoading(activity.get());
            videoView.start();
            startCountdown();
        });
        // Runs inside the constructor, before setTimeLeft can be called, so the text reads 0s
        // until the first tick replaces it.
        txShowTimes.setText("奖励视频观看" + timeLeftInMillis / 1000 + "s");

        videoView.setOnCompletionListener(mediaPlayer ->
           Log.i("VideoDialog", "Video playback completed"));

        // Returning false leaves VideoView's own error handling in place; this only clears the
        // loading indicator.
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            Config.getInstance().hideLoading(activity.get());
            return false;
        });
    }

    private void startCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // If setTimeLeft was never called, the timer starts at 0 and finishes at once, revealing
        // the close icon immediately.
        countDownTimer = new CountDownTimer(timeLeftInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeLeftInMillis = millisUntilFinished;
                updateCountdownText();
            }

            @Override
            public void onFinish() {
                mHandler.post(() -> {
                    btnGoGM.setVisibility(View.VISIBLE);
                    isComplete = true;
                    ivShowClose.setVisibility(View.VISIBLE);
                    txShowTimes.setText("奖励视频观看完毕");
                });
            }
        }.start();
    }

    private void updateCountdownText() {
        int timeRemaining = (int) (timeLeftInMillis / 1000);
        // timeRemaining is taken at the tick, so the posted text shows that tick's value even if
        // it runs later.
        mHandler.post(() -> txShowTimes.setText("奖励视频观看" + timeRemaining + "s"));
    }

    /**
     * Saves the playback position and drops every queued tick and finish post before switching to
     * the browser. Without a download link a tap opens nothing.
     */
    public void openBrowser(Context context, String url) {
        if (url == null) {
            return;
        }
        if (videoView != null) {
            currentPosition = videoView.getCurrentPosition();
        }
        if (mHandler!=null){
            mHandler.removeCallbacksAndMessages(null);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }


    /**
     * Releases in a set order, timer, then playback, then queued posts, so nothing writes to the
     * views after the dialog closes; the flag is cleared only when the dialog was showing.
     */
    public void dismiss() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (dialog.isShowing()) {
            if (dialog != null) {
                dialog.dismiss();
                Config.getInstance().setDialogOpen(false);

            }
        }
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Milliseconds; it must be set before the player prepares, e.g. 15000 gives a 15-second
     * countdown.
     */
    public void setTimeLeft(long time) {
        this.timeLeftInMillis = time;
    }

    public void setOnSuperWebAdsOnclickJsCallback(OnSuperWebAdsOnclickJsCallback onSuperWebAdsOnclickJsCallback) {
        this.onSuperWebAdsOnclickJsCallback = onSuperWebAdsOnclickJsCallback;
    }

    public void show() {
        if (!dialog.isShowing()) {
            // The flag is raised before the dialog appears and cleared by dismiss or the cancel
            // listener.
            Config.getInstance().setDialogOpen(true);
            dialog.show();

        }
    }

    /**
     * Only onPlayAds is invoked in this class, with two empty strings, after the countdown
     * completes.
     */
    public interface OnSuperWebAdsOnclickJsCallback {
        void onPlayAds(String biId, String orderId);

        void onplayAdsZp(String biId, String orderId);
    }
}
