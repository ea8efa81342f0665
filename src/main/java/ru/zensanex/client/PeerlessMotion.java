package ru.zensanex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Easing and the short entrance, hover and colour motions of the Peerless screens. Times are
 * milliseconds from class_156.method_658().
 */
@Environment(EnvType.CLIENT)
public final class PeerlessMotion {
    /** Hover and focus take this long to go fully on or off. */
    private static final float RESPONSE_MS = 140f;
    /**
     * Colour changes finish easing this long after the target changes.
     */
    private static final int COLOR_MS = 220;
    /** Without a slide the panel grows from this fraction of its size. */
    private static final float OPEN_FROM_SCALE = 0.85f;
    /** A slide starts this fraction of the panel's width (or height, from below) away. */
    private static final float SLIDE_DISTANCE = 0.35f;

    private PeerlessMotion() {
    }

    /** Cubic ease-out: 0 at or before the start, 1 at or after the duration. */
    public static float easeOut(long elapsedMs, int durationMs) {
        if (elapsedMs <= 0) return 0f;
        // With a duration of 0 or less every positive elapsed time returns here, so the division
        // below never divides by zero.
        if (elapsedMs >= durationMs) return 1f;
        float rest = 1f - (float) elapsedMs / durationMs;
        // Halfway through, rest is 0.5 and the result 1 - 0.125 = 0.875, so most of the motion
        // happens early.
        return 1f - rest * rest * rest;
    }

    /** Maps a point laid out on the panel to where it stands at this moment of the entrance. */
    @Environment(EnvType.CLIENT)
    public static final class Geometry {
        private final int centerX;
        private final int centerY;
        private final float scale;
        private final int offsetX;
        private final int offsetY;

        /** The panel opens out of its centre. */
        public Geometry(int x, int y, int width, int height, float sample) {
            this(x, y, width, height, sample, 0);
        }

        /** slideDirection: 1 from the right, -1 from the left, 2 from below, 0 opens out of the centre. */
        public Geometry(int x, int y, int width, int height, float sample, int slideDirection) {
            float rest = 1f - sample;
            this.centerX = x + width / 2;
            this.centerY = y + height / 2;
            // Sample 0 gives scale 0.85 and sample 1 gives 1. Sliding panels always keep their
            // full size.
            this.scale = slideDirection == 0 ? 1f - (1f - OPEN_FROM_SCALE) * rest : 1f;
            // Width 200 at sample 0 with direction 1 gives an offset of 70 px to the right. Any
            // direction value not listed neither scales nor slides.
            this.offsetX = slideDirection == 1 || slideDirection == -1
                    ? Math.round(slideDirection * width * SLIDE_DISTANCE * rest) : 0;
            this.offsetY = slideDirection == 2 ? Math.round(height * SLIDE_DISTANCE * rest) : 0;
        }

        public int x(int x) {
            // Scaling is about the panel centre, so the centre point stays put while the edges
            // move in.
            return this.centerX + Math.round((x - this.centerX) * this.scale) + this.offsetX;
        }

        public int y(int y) {
            return this.centerY + Math.round((y - this.centerY) * this.scale) + this.offsetY;
        }
    }

    /** A value that moves toward 1 while on and back toward 0 while off, smoothed at both ends. */
    @Environment(EnvType.CLIENT)
    public static final class Response {
        private float level;
        private long lastMs = -1;

        public float sample(boolean on, long nowMs) {
            // The first sample only starts the clock, so a widget drawn already hovered still
            // eases in.
            if (this.lastMs >= 0) {
                // A full change takes 140 ms, so 35 ms between samples moves the level by 0.25.
                float step = (nowMs - this.lastMs) / RESPONSE_MS;
                this.level = on ? Math.min(1f, this.level + step) : Math.max(0f, this.level - step);
            }
            this.lastMs = nowMs;
            // Smoothstep: level 0.25 gives 0.15625, level 0.5 gives 0.5, and 0 and 1 map to
            // themselves.
            return this.level * this.level * (3f - 2f * this.level);
        }
    }

    /** A colour that eases from the previous target to a new one instead of jumping. */
    @Environment(EnvType.CLIENT)
    public static final class ColorTransition {
        private int from;
        private int to;
        private long changedAt = -1;

        public int sample(int targetColor, long nowMs) {
            // The first sample shows the target at once, with no fade from an unset colour.
            if (this.changedAt < 0) {
                this.from = targetColor;
                this.to = targetColor;
                this.changedAt = nowMs;
            } else if (targetColor != this.to) {
                // A change mid-transition starts from the colour shown now.
                this.from = current(nowMs);
                this.to = targetColor;
                this.changedAt = nowMs;
            }
            return current(nowMs);
        }

        private int current(long nowMs) {
            // From COLOR_MS after the last change the eased fraction stays at 1, so the colour
            // holds at the target.
            return PeerlessTheme.blend(this.from, this.to, easeOut(nowMs - this.changedAt, COLOR_MS));
        }
    }
}
