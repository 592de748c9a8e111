/*
 * Stand-in for the Tencent ad SDK class of this name: a plain stand-in with no ad server. Every
 * load reports onNoAD; show and render do nothing.
 */
package com.qq.e.ads.cfg;

/**
 * How video ads play.
 */
public class VideoOption {
    private final int mAutoPlayPolicy;

    private VideoOption(Builder builder) {
        mAutoPlayPolicy = builder.mAutoPlayPolicy;
    }

    public int getAutoPlayPolicy() {
        return mAutoPlayPolicy;
    }

    public static class Builder {
        private int mAutoPlayPolicy;

        public Builder setAutoPlayPolicy(int policy) {
            mAutoPlayPolicy = policy;
            return this;
        }

        public Builder setAutoPlayMuted(boolean muted) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption(this);
        }
    }
}
