package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

/**
 * Stand-in for AppLovin MAX: what a rewarded ad and an interstitial share. A load fills (or
 * fails) on the main thread; a ready ad shows at once (or fails to, while StandInAd.display is
 * off), is clicked while StandInAd.click is on, and is closed as the user would close it.
 */
abstract class FullscreenAd {

    final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdRevenueListener revenueListener;
    private StandInAd loaded;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    abstract MaxAdListener listener();

    /** The rewarded ad's own callbacks, between display and revenue. */
    void onShown(StandInAd ad) {
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        StandInAd.post(() -> {
            MaxAdListener listener = listener();
            if (StandInAd.fill) {
                loaded = new StandInAd(adUnitId, format);
                if (listener != null) listener.onAdLoaded(loaded);
            } else if (listener != null) {
                listener.onAdLoadFailed(adUnitId, StandInAd.NO_FILL);
            }
        });
    }

    public boolean isReady() {
        return loaded != null;
    }

    /**
     * Runs every callback before it returns. In MAX, display, reward, revenue and hide come later,
     * as the ad plays and the user closes it.
     */
    public void showAd() {
        MaxAdListener listener = listener();
        StandInAd ad = loaded;
        loaded = null;
        if (ad == null) {
            if (listener != null) listener.onAdDisplayFailed(new StandInAd(adUnitId, format), StandInAd.NOT_READY);
            return;
        }
        if (!StandInAd.display) {
            if (listener != null) listener.onAdDisplayFailed(ad, StandInAd.DISPLAY_FAILED);
            return;
        }
        if (listener != null) listener.onAdDisplayed(ad);
        onShown(ad);
        if (StandInAd.click && listener != null) listener.onAdClicked(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        if (listener != null) listener.onAdHidden(ad);
    }
}
