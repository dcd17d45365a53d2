/*
 * A single instance for the process, so every caller sees the same loading dialog and flag; the
 * VideoDialog tests expect the flag set while that dialog is open and cleared after close or back.
 */
package com.caldavel.gmsupersdk.constant;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * The SDK's shared state: the loading indicator and whether an SDK dialog is open.
 */
public class Config {

    private static final Config instance = new Config();

    private Dialog loading;
    private boolean dialogOpen = false;

    public static Config getInstance() {
        return instance;
    }

    public void showLoading(Activity activity) {
        // At most one loading dialog: a call while one is shown does nothing, and back can't
        // cancel it.
        if (loading != null) {
            return;
        }
        loading = new Dialog(activity);
        loading.setCancelable(false);
        loading.setContentView(new ProgressBar(activity));
        loading.show();
    }

    public void hideLoading(Activity activity) {
        if (loading != null) {
            loading.dismiss();
            // Cleared so the next showLoading builds a new dialog.
            loading = null;
        }
    }

    public boolean isDialogOpen() {
        return dialogOpen;
    }

    public void setDialogOpen(boolean dialogOpen) {
        this.dialogOpen = dialogOpen;
    }
}
