/*
 * Stand-in for the Tencent ad SDK class of this name: a plain stand-in with no ad server. Every
 * load reports onNoAD; show and render do nothing.
 */
package com.qq.e.comm.pi;

/**
 * The data of a loaded ad.
 */
public interface AdData {
    int getAdPatternType();

    <T> T getProperty(Class<T> cls);

    /**
     * The video player of a video ad.
     */
    interface VideoPlayer {
        int getVideoState();

        int getDuration();

        int getCurrentPosition();
    }
}
