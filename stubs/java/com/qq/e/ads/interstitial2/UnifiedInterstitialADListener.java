/*
 * Stand-in for the Tencent ad SDK class of this name: a plain stand-in with no ad server. Every
 * load reports onNoAD; show and render do nothing.
 */
package com.qq.e.ads.interstitial2;

import com.qq.e.comm.util.AdError;

/**
 * Hears the loading and use of an interstitial ad.
 */
public interface UnifiedInterstitialADListener {
    void onADReceive();

    void onNoAD(AdError error);

    void onADOpened();

    void onADExposure();

    void onADClicked();

    void onADLeftApplication();

    void onADClosed();
}
