// Stand-in for Adobe TVSDK's ABRControlParameters: the bit rates and policy the player picks its
// profile with.
package com.adobe.mediacore;

public class ABRControlParameters {
    public enum ABRPolicy { ABR_CONSERVATIVE, ABR_MODERATE, ABR_AGGRESSIVE }

    private final int initialBitRate;
    private final int minBitRate;
    private final int maxBitRate;
    private final ABRPolicy policy;

    public ABRControlParameters(int initialBitRate, int minBitRate, int maxBitRate, ABRPolicy policy) {
        this.initialBitRate = initialBitRate;
        this.minBitRate = minBitRate;
        this.maxBitRate = maxBitRate;
        this.policy = policy;
    }

    public int getInitialBitRate() {
        return initialBitRate;
    }

    public int getMinBitRate() {
        return minBitRate;
    }

    public int getMaxBitRate() {
        return maxBitRate;
    }

    @Override
    public String toString() {
        return "initial=" + initialBitRate + " min=" + minBitRate + " max=" + maxBitRate + " policy=" + policy;
    }
}
