/*
 * Turns an EP ratio into a fear level for three aura kinds; they differ only in fear per band and
 * in the default ratio at which no fear applies, and all share a cap of 20.
 */
package com.jz.jeremistensura.skill;

public final class AuraFearScaling {
    private static final double BAND_SIZE = 0.15;
    private static final int MAX_FEAR_LEVEL = 20;

    private AuraFearScaling() {}

    public static int constellation(double epRatio) {
        return constellation(epRatio, 0.6);
    }

    public static int constellation(double epRatio, double unaffectedThreshold) {
        return level(epRatio, unaffectedThreshold, 5);
    }

    public static int demonKing(double epRatio) {
        return demonKing(epRatio, 0.75);
    }

    public static int demonKing(double epRatio, double unaffectedThreshold) {
        return level(epRatio, unaffectedThreshold, 4);
    }

    public static int transcendence(double epRatio) {
        return transcendence(epRatio, 0.75);
    }

    public static int transcendence(double epRatio, double unaffectedThreshold) {
        return level(epRatio, unaffectedThreshold, 6);
    }

    /**
     * Returns 0 for non-finite input, fearPerBand of zero or less, or a ratio at or above the
     * threshold. Negative ratios count as 0, and every affected ratio gets at least one band. For
     * demonKing(0.5): (1 − 0.5) / 0.15 = 3.33, floored to 3 bands × 4 = 12. For demonKing(0.0): 6
     * bands × 4 = 24, capped to 20.
     */
    static int level(double epRatio, double unaffectedThreshold, int fearPerBand) {
        if (!Double.isFinite(epRatio) || !Double.isFinite(unaffectedThreshold)
                || fearPerBand <= 0 || epRatio >= unaffectedThreshold) {
            return 0;
        }
        double clampedRatio = Math.max(0.0, epRatio);
        int bands = Math.max(1, (int) Math.floor((1.0 - clampedRatio) / BAND_SIZE));
        return Math.min(MAX_FEAR_LEVEL, bands * fearPerBand);
    }
}
