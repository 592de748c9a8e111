/*
 * Stand-in for the Tencent ad SDK class of this name: a plain stand-in with no ad server. Every
 * load reports onNoAD; show and render do nothing.
 */
package com.qq.e.ads.nativ;

/**
 * The size asked for a native ad.
 */
public class ADSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    public ADSize(int width, int height) {
    }
}
