/*
 * Computes two scale factors once, from the display of the first context passed to getInstance,
 * and keeps them for every later call, whatever context or orientation that call brings;
 * register() applies them to a view tree.
 */
package com.caldavel.gmsupersdk.util.adaptation;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales layouts drawn in px for a 1080x1920 design (1920x1080 in landscape) to the display.
 */
public class UIUtils {

    private static UIUtils instance;

    private final float scaleX;
    private final float scaleY;

    private UIUtils(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        boolean landscape = metrics.widthPixels > metrics.heightPixels;
        // Landscape divides by 1920 wide and 1080 high; a square display counts as portrait. On a
        // 540x960 portrait display both scales are 0.5.
        scaleX = metrics.widthPixels / (landscape ? 1920f : 1080f);
        scaleY = metrics.heightPixels / (landscape ? 1080f : 1920f);
    }

    public static synchronized UIUtils getInstance(Context context) {
        if (instance == null) {
            instance = new UIUtils(context);
        }
        return instance;
    }

    /**
     * Scales the fixed sizes and margins of the view and all its children, and their text sizes.
     */
    public void register(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // Only fixed sizes scale: MATCH_PARENT and WRAP_CONTENT are negative and stay as they
            // are. A 90 px width becomes 45 at scale 0.5.
            if (params.width > 0) {
                params.width = (int) (params.width * scaleX);
            }
            if (params.height > 0) {
                params.height = (int) (params.height * scaleY);
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.leftMargin = (int) (margins.leftMargin * scaleX);
                margins.rightMargin = (int) (margins.rightMargin * scaleX);
                margins.topMargin = (int) (margins.topMargin * scaleY);
                margins.bottomMargin = (int) (margins.bottomMargin * scaleY);
            }
            view.setLayoutParams(params);
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Text uses the smaller of the two scales and is set back in px.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * Math.min(scaleX, scaleY));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are scaled in the same pass; a view registered twice is scaled twice, so
            // register each tree once.
            for (int i = 0; i < group.getChildCount(); i++) {
                register(group.getChildAt(i));
            }
        }
    }
}
