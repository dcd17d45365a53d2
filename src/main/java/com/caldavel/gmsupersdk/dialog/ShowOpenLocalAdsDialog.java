/*
 * Shows a full-screen dialog that fetches a reward video's details with a signed POST request,
 * plays the video and runs a countdown before the viewer may close it. The constructor builds the
 * dialog and calls set_context, which binds the views and starts initAdsVideo. The response sets
 * downloadUrl, the countdown length and a video URL chosen by orientation, then posts playback
 * through mHandler. playVideo starts the countdown only once the player is prepared. The
 * countdown's finish sets isComplete and reveals the close icon and download button, and closing
 * then reports through the callback while dismiss releases the timer and playback.
 */
package com.caldavel.gmsupersdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.caldavel.gmsupersdk.util.adaptation.UIUtils;
import com.caldavel.base.HttpFactory;
import com.caldavel.base.JsonFactory;
import com.caldavel.gmsupersdk.constant.Config;
import okhttp3.Request;
import com.caldavel.utils.MD5Util;
import com.supersdk.presenter.SuperHelper;
import com.caldavel.gmsupersdk.util.MResource;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowOpenLocalAdsDialog {

    protected static final int EVENT_USER_INFO = 2220;

    private TextView tx_show_times;
    private VideoView sdk_pay_videoView;
    private ImageView iv_show_close;

    private Button btn_go_gm;

    /**
     * Set only by the countdown's onFinish; until it is true, taps on the close icon do nothing.
     */
    private boolean isComplete = false;
    private View view;
    private Dialog dialog;
    OnSuperWebAdsOnclickJsCallback onSuperWebAdsOnclickJsCallback;
    private Activity activity;
    /**
     * Countdown length in milliseconds, filled from the response's time field in seconds times
     * 1000, then overwritten by each tick so it always holds the time still remaining.
     */
    private long timeLeftInMillis = 0;
    private CountDownTimer countDownTimer;
    private String videoUrl;
    private String times;
    private String downloadUrl;


    /**
     * The context must be an Activity, or the cast throws. game_order_sn is stored as secretKey
     * and later appended as the signing key. If the layout cannot be inflated, the constructor
     * returns before any field or view is set.
     */
    public ShowOpenLocalAdsDialog(Context context, String orderid, String goodName, String goodid, String game_order_sn, String pay_money, String remarks) {
        activity = (Activity) context;
        dialog = new Dialog(context, MResource.getIdByName(context, "style", "gm_CustomDialog"));
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dismiss();
            }
        });
        try {
            view = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "sdk_dialog_h5_video"), null);
        } catch (Exception e) {
        }
        if (view == null) {
            return;
        }
        Window window = dialog.getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);
        window.setGravity(Gravity.CENTER);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        UIUtils.getInstance(context).register(view);
        this.goodid = goodid;
        this.goodName = goodName;
        this.secretKey = game_order_sn;
        this.pay_money = pay_money;
        this.remarks = remarks;
        this.orderid = orderid;
        // This must stay after the field assignments, because set_context starts the signed
        // request and the signature reads secretKey.
        set_context();

    }

    /**
     * Only sets the source and listeners; playback and the countdown begin in onPrepared, so a
     * video that never prepares leaves isComplete false and the dialog closable only by
     * cancelling.
     */
    private void playVideo(String url) {
        Uri uri = Uri.parse(url);
        sdk_pay_videoView.setVideoURI(uri);
        Log.i("Api", "2222");
        sdk_pay_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                System.out.println("视频播放完成！");
            }
        });

        sdk_pay_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // Hides the loading indicator shown before playVideo was called, so a failed
                // source does not leave it on screen.
                Config.getInstance().hideLoading(activity);
                return false;
            }
        });
        sdk_pay_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.i("Api", "222342");
                Config.getInstance().hideLoading(activity);
                sdk_pay_videoView.start();
                startCountdown();
            }
        });
    }

    /**
     * Bound to the looper of the thread that constructs the dialog; the HTTP response uses it to
     * run its view and playback work on that looper, and handleMessage itself acts on no message.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                default:
                    break;
            }
        }
    };

    /**
     * Cancels any earlier timer so only one ticks, then counts down from the current
     * timeLeftInMillis in one-second steps; e.g. 15000 ms shows about 14, 13, and so on down to 0,
     * then onFinish.
     */
    private void startCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(timeLeftInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeLeftInMillis = millisUntilFinished;
                updateCountdownText();
            }

            @Override
            public void onFinish() {
                btn_go_gm.setVisibility(View.VISIBLE);
                isComplete = true;
                iv_show_close.setVisibility(View.VISIBLE);
                tx_show_times.setText("奖励视频观看完毕");
            }
        }.start();
    }

    private void updateCountdownText() {
        // Integer division truncates, so 4999 ms shows as 4.
        int timeRemaining = (int) (timeLeftInMillis / 1000);
        tx_show_times.setText("奖励视频观看" + timeRemaining + "s");
    }

    /**
     * Binds the four views by resource name before initAdsVideo runs, because the response it
     * triggers writes tx_show_times and plays in sdk_pay_videoView.
     */
    public void set_context() {
        sdk_pay_videoView = view.findViewById(MResource.getIdByName(activity, "id", "sdk_pay_videoView"));
        iv_show_close = view.findViewById(MResource.getIdByName(activity, "id", "iv_show_close"));
        tx_show_times = view.findViewById(MResource.getIdByName(activity, "id", "tx_show_times"));
        btn_go_gm = view.findViewById(MResource.getIdByName(activity, "id", "btn_go_gm"));
        initAdsVideo();
        // The button and the video surface both open downloadUrl, so a tap anywhere on the video
        // leaves for the browser.
        btn_go_gm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBrowser(activity,downloadUrl);
            }
        });
        sdk_pay_videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBrowser(activity,downloadUrl);
            }
        });
        iv_show_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only after the countdown has finished and a callback is registered; without
                // a callback the tap does nothing and the dialog stays open.
                if (isComplete) {
                    if (onSuperWebAdsOnclickJsCallback != null) {
                        onSuperWebAdsOnclickJsCallback.onPlayAds("", "");
                        dismiss();
                    }
                }
            }
        });

    }

    /**
     * downloadUrl stays null until a code-200 response sets it; until then a tap opens nothing.
     */
    public void openBrowser(Context context, String url) {
        if (url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    public void onDestroy() {
        dismiss();
    }

    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private String goodid;//商品ID
    private String goodName;
    private String secretKey;
    private String pay_money;
    private String remarks;
    private String orderid;

    /**
     * Joins entries as key=value& in ascending key order, skipping sign; e.g. {b=2, a=1, sign=x}
     * gives "a=1&b=2&" with the trailing ampersand kept, and the caller appends secretKey to that
     * string.
     */
    private String mapData(Map<String, Object> parameters) {
        // 将参数按照键的字典顺序排列
        Map<String, Object> sortedParams = new TreeMap<>(parameters);
        // 构建拼接后的参数字符串
        StringBuilder sortedParamsString = new StringBuilder();
        for (Map.Entry<String, Object> entry : sortedParams.entrySet()) {
            if ("sign".equals(entry.getKey())) {
                // 跳过键为sign的那条数据
                continue;
            }
            sortedParamsString.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        return sortedParamsString.toString();
    }

    public void initAdsVideo() {
        String appListUrl = "https://ads-api.example" + "korea-appList/getUrl?gameId=";
        Log.i("Api", "url:" + appListUrl);
        // The game handle's remark must be a JSON object; its super_user_id becomes openId.
        String remark = SuperHelper.geApi().getGameHandle().getRemark();
        JSONObject remarkJson = null;
        try {
            remarkJson = new JSONObject(remark);
        } catch (JSONException e) {
            // Because this runs from the constructor, a remark that is not valid JSON aborts
            // construction with this RuntimeException.
            throw new RuntimeException(e);
        }

        // A TreeMap keeps the keys sorted, the same order mapData uses, so the JSON body and the
        // signed string list fields alike.
        Map<String, Object> params = new TreeMap<>();
        params.put("openId", remarkJson.optString("super_user_id"));
        params.put("deviceId", "deviceId");
        params.put("nowTime", System.currentTimeMillis() + "");
        params.put("osType", "1");
        params.put("modelName", "android");
        params.put("packageName", SuperHelper.geApi().getPackageName());
        params.put("devTools", "ads");
        params.put("chanleNo", SuperHelper.geApi().getPlatform());
        params.put("versionCode", "1.1.1");
        params.put("gameId", SuperHelper.geApi().getGame_id());

        // The MD5 covers the sorted string plus secretKey and is computed before sign is added, so
        // sign never covers itself.
        String validSign = MD5Util.MD5Encode(mapData(params) + secretKey);
        // 附加签名
        params.put("sign", validSign);
        String json = JsonFactory.getInstance().toJson(params);
        HttpFactory.postDataAsync("https://ads-api.example/iosFile/getInfo", json, new HttpFactory.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {

            }

            @Override
            public void onResponse(String string) {
                Log.i("Api", "string:" + string);
                try {
                    // Only code 200 is treated as success; any other code shows the server's msg
                    // instead.
                    JSONObject jo = new JSONObject(string);
                    int code = jo.getInt("code");
                    if (code == 200) {
                        Log.i("Api", "urls：" + timeLeftInMillis);
                        downloadUrl = new JSONObject(string).getJSONObject("data").getString("downloadUrl");
                        Log.i("Api", "urls2：" + timeLeftInMillis);
                        // time must be a string of whole seconds; a non-numeric value throws, the
                        // catch below swallows it and nothing plays.
                        timeLeftInMillis = Integer.parseInt(new JSONObject(string).getJSONObject("data").getString("time"));
                        Log.i("Api", "urls3：" + timeLeftInMillis);
                        timeLeftInMillis = timeLeftInMillis * 1000;
                        Log.i("Api", "urls3：" + timeLeftInMillis);
                        Log.i("Api", "urls：" + timeLeftInMillis);
                        // Portrait uses verticalUrl; any other orientation uses url, trimmed of
                        // surrounding whitespace.
                        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            videoUrl = new JSONObject(string).getJSONObject("data").getString("verticalUrl");
                        } else {
                            videoUrl = new JSONObject(string).getJSONObject("data").getString("url").trim();
                        }
                        Log.i("Api", "urls" + videoUrl);
                        // The view changes and playback are posted rather than run in this
                        // callback; the loading indicator shown here is hidden by onPrepared or
                        // onError.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Config.getInstance().showLoading(activity);
                                // Shows the full length before the first tick; e.g. a time of 15
                                // shows 15s.
                                tx_show_times.setText("观看视频倒计时" + timeLeftInMillis / 1000 + "s");
                                playVideo(videoUrl);
                            }
                        });

                    } else {
                        // Reads msg from the same JSON, so a non-200 reply without msg throws and
                        // is swallowed silently.
                        Toast.makeText(activity, jo.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }

            }

        });
    }


    /**
     * Cancels the timer and stops playback before closing, so no later tick writes to a closed
     * dialog; cancel and onDestroy both route here.
     */
    public void dismiss() {
        if (dialog != null) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            if (sdk_pay_videoView != null) {
                sdk_pay_videoView.stopPlayback();
            }
            dialog.dismiss();
        }
    }

    public void setOnSuperWebAdsOnclickJsCallback(OnSuperWebAdsOnclickJsCallback onSuperWebAdsOnclickJsCallback) {
        this.onSuperWebAdsOnclickJsCallback = onSuperWebAdsOnclickJsCallback;
    }

    /**
     * Only onPlayAds is invoked in this class, with two empty strings, once the close icon is
     * tapped after the countdown.
     */
    public interface OnSuperWebAdsOnclickJsCallback {
        void onPlayAds(String biId, String orderId);

        void onplayAdsZp(String biId, String orderId);
    }
}
