/*
 * Owns one MaxAdView banner in a process-wide singleton whose public fields BannerAdListener
 * updates. setAdUnitId must run first, because initBanner and loadAd create a view only for a
 * non-empty unit id. initBanner stores the activity and container, starts loading and sizes the
 * banner to the screen width and 50 or 90 dp. For example, 50 dp on a 3.0-density phone gives 150
 * px. The listener's callbacks then drive show() and close(). show() and close() do their view
 * work on the UI thread through runOnUiThread.
 */
package net.dorvomex.back.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import net.valmedex.back.ScriptBridge;
import net.dorvomex.back.storage.Logger;

public final class BannerAdManager {
    private static final String TAG = "NetBackBannerAd";
    /**
     * Eagerly created single instance; every caller and listener shares its fields.
     */
    private static BannerAdManager INSTANCE = new BannerAdManager();
    public static BannerAdManager getInstance() {
        return INSTANCE;
    }
    private BannerAdManager() {
    }
    public MaxAdView adView;
    public Activity activity = null;
    public ViewGroup container = null;
    /**
     * Empty by default, in which case initBanner and loadAd log an error and create no view.
     */
    public String adUnitId = "";
    /**
     * Starts true so show() hides until a load begins; cleared just before each loadAd and set
     * again by the listener on failure.
     */
    public boolean loadFailed = true;
    /**
     * Read only by onAdLoaded, which auto-shows when this is false; hide() sets it false and
     * close() sets it back to true.
     */
    public boolean visible = true;
    /**
     * Pixel sizes set only by initBanner; loadAd leaves them alone, so they stay 0 if initBanner
     * never ran.
     */
    public int adWidth;
    public int adHeight;

    private void initBanner(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;

        if (TextUtils.isEmpty(adUnitId)) {
            Logger.getInstance().logError(TAG, "unit is is empty");
        } else {
            // Cleared before loading so a show() during loading attaches the view instead of
            // hiding it.
            loadFailed = false;
            adView = new MaxAdView(adUnitId, this.activity);
            adView.setListener(new BannerAdListener(this));
            adView.loadAd();
        }
        // Null only when the unit id is empty and no earlier view exists; otherwise the current
        // view gets a new revenue listener.
        if (adView != null) {
            adView.setRevenueListener(new BannerRevenueListener(this));
        }
        // Stretch to the width of the screen for banners to be fully functional
        adWidth = activity.getResources().getDisplayMetrics().widthPixels;

        // Banner height on phones and tablets is 50 and 90, respectively
        adHeight = AppLovinSdkUtils.dpToPx(activity, AppLovinSdkUtils.isTablet(activity) ? 90 : 50);
    }

    /**
     * Repeats initBanner's load steps with the stored activity and a new MaxAdView, without
     * recomputing sizes; activity is null unless initBanner ran first.
     */
    private void loadAd() {
        if (TextUtils.isEmpty(adUnitId)) {
            Logger.getInstance().logError(TAG, "unit is is empty");
        } else {
            loadFailed = false;
            adView = new MaxAdView(adUnitId, activity);
            adView.setListener(new BannerAdListener(this));
            adView.loadAd();
        }
        if (adView != null) {
            adView.setRevenueListener(new BannerRevenueListener(this));
        }
    }

    private boolean hasActivity() {
        return activity != null;
    }

    /**
     * show() does not read visible, so what the view does here depends on loadFailed alone.
     */
    private void hide() {
        visible = false;
        show(false);
    }
    /**
     * silent suppresses the onBannerShow callback; nothing happens without a view or an activity.
     */
    public final void show(final boolean silent) {
        if (adView == null) {
            return;
        }
        if (!hasActivity()) {
            return;
        }
        // After a failed load the view is only set to GONE, never attached or removed.
        if (loadFailed) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility(View.GONE);
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility(View.VISIBLE);
                    // Already attached: only visibility changes and no onBannerShow is sent, so
                    // that callback fires just on the first attach.
                    if (adView.getParent() != null) {
                        return;
                    }
                    // Layout params follow the container type so the banner sits at the bottom:
                    // gravity for FrameLayout, ALIGN_PARENT_BOTTOM for RelativeLayout,
                    // bottom-centre FrameLayout params for any other ViewGroup.
                    if (container != null) {
                        if (container instanceof FrameLayout) {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(adWidth, adHeight, Gravity.BOTTOM);
                            container.addView(adView, params);
                        } else if (container instanceof RelativeLayout) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adWidth, adHeight);
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            container.addView(adView, params);
                        } else {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(adWidth, adHeight);
                            params.bottomMargin = 0;
                            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                            container.addView(adView, params);
                        }
                    } else {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(adWidth, adHeight);
                        params.bottomMargin = 0;
                        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        activity.addContentView(adView, params);
                    }
                    if (!silent) {
                        ScriptBridge.sendCallback("onBannerShow", "");
                    }
                }
            });
        }
    }

    /**
     * The flag and visibility change only when the posted runnable runs, so visible stays false
     * briefly after this returns.
     */
    public final void close() {
        if (adView == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                visible = true;
                adView.setVisibility(View.GONE);
                ScriptBridge.sendCallback("onBannerClose", "");
            }
        });
    }
    /**
     * Returns this so calls can be chained; must precede initBanner or loadAd.
     */
    private BannerAdManager setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }
}
