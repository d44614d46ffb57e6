package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

/**
 * Stand-in for AppLovin MAX: a banner, a real view that can be attached. A load fills (and is
 * paid for) or fails on the main thread. A tap on the view clicks the ad it last filled with: its
 * page opens (expanded) and the user comes back (collapsed).
 */
public class MaxAdView extends FrameLayout {

    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private StandInAd filled;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        StandInAd.post(() -> {
            if (listener == null) return;
            if (StandInAd.fill) {
                filled = new StandInAd(adUnitId, MaxAdFormat.BANNER);
                listener.onAdLoaded(filled);
                if (revenueListener != null) revenueListener.onAdRevenuePaid(filled);
            } else {
                listener.onAdLoadFailed(adUnitId, StandInAd.NO_FILL);
            }
        });
    }

    /**
     * A tap on the view clicks, expands and collapses the ad at once. MAX reports expand and
     * collapse only as the user opens and leaves the ad's page.
     */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (listener == null || filled == null) return handled;
        listener.onAdClicked(filled);
        listener.onAdExpanded(filled);
        listener.onAdCollapsed(filled);
        return true;
    }
}
