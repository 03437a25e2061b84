/*
 * Names Bedrock's camera ease curves and maps linear progress to eased progress. A curve is picked
 * by lower-case name through fromName, or by ordinal when a payload is read. apply clamps the
 * progress and picks a closed formula for the constant. The power and bounce curves share the in,
 * out, inOut and bounce helpers.
 */
package net.draberia.viabedrock.api.model;

import java.util.Locale;

/**
 * Bedrock camera ease curves. The order is wire format: the camera instruction and the camera payloads send the
 * ordinal, so a constant is never moved or inserted.
 */
public enum CameraEase {
    /**
     * LINEAR is ordinal 0, which is the byte CameraFovState writes for Transition.NONE.
     */
    LINEAR, SPRING,
    IN_QUAD, OUT_QUAD, IN_OUT_QUAD, IN_CUBIC, OUT_CUBIC, IN_OUT_CUBIC,
    IN_QUART, OUT_QUART, IN_OUT_QUART, IN_QUINT, OUT_QUINT, IN_OUT_QUINT,
    IN_SINE, OUT_SINE, IN_OUT_SINE, IN_EXPO, OUT_EXPO, IN_OUT_EXPO,
    IN_CIRC, OUT_CIRC, IN_OUT_CIRC, IN_BOUNCE, OUT_BOUNCE, IN_OUT_BOUNCE,
    IN_BACK, OUT_BACK, IN_OUT_BACK, IN_ELASTIC, OUT_ELASTIC, IN_OUT_ELASTIC;

    /**
     * Bedrock names the curves in lower case, for example "in_out_sine".
     */
    public static CameraEase fromName(final String name) {
        try {
            // Locale.ROOT keeps "in_out_sine" becoming IN_OUT_SINE under any default locale, for
            // example one whose upper-case i is dotted.
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException e) {
            // The exception from valueOf is replaced by one that names the curve as it was given.
            throw new IllegalArgumentException("Unknown camera ease " + name);
        }
    }

    /**
     * Maps progress 0..1 to the eased share of the way, 0 at the start and 1 at the end (clamped outside).
     */
    public float apply(final float progress) {
        // Clamping lets callers pass elapsed over duration unbounded: 1.3 eases as 1 and -0.2 as
        // 0.
        final double t = Math.min(1.0, Math.max(0.0, progress));
        final double value = switch (this) {
            case LINEAR -> t;
            // A damped wave: at t 0.5 it is 1 - e^-3·cos(2.25π)·0.5 ≈ 1 - 0.0498·0.7071·0.5 ≈
            // 0.982, and the (1 - t) factor pins t 1 to exactly 1.
            case SPRING -> 1.0 - Math.exp(-6.0 * t) * Math.cos(4.5 * Math.PI * t) * (1.0 - t);
            case IN_QUAD -> in(t, 2);
            case OUT_QUAD -> out(t, 2);
            case IN_OUT_QUAD -> inOut(t, 2);
            case IN_CUBIC -> in(t, 3);
            case OUT_CUBIC -> out(t, 3);
            case IN_OUT_CUBIC -> inOut(t, 3);
            case IN_QUART -> in(t, 4);
            case OUT_QUART -> out(t, 4);
            case IN_OUT_QUART -> inOut(t, 4);
            case IN_QUINT -> in(t, 5);
            case OUT_QUINT -> out(t, 5);
            case IN_OUT_QUINT -> inOut(t, 5);
            case IN_SINE -> 1.0 - Math.cos(t * Math.PI / 2.0);
            case OUT_SINE -> Math.sin(t * Math.PI / 2.0);
            case IN_OUT_SINE -> (1.0 - Math.cos(t * Math.PI)) / 2.0;
            // The formula at t 0 gives 2^-10, about 0.001, so the start is pinned to 0; OUT_EXPO
            // pins its end the same way.
            case IN_EXPO -> t == 0.0 ? 0.0 : Math.pow(2.0, 10.0 * t - 10.0);
            case OUT_EXPO -> t == 1.0 ? 1.0 : 1.0 - Math.pow(2.0, -10.0 * t);
            case IN_OUT_EXPO -> t == 0.0 || t == 1.0 ? t : t < 0.5 ? Math.pow(2.0, 20.0 * t - 10.0) / 2.0 : (2.0 - Math.pow(2.0, -20.0 * t + 10.0)) / 2.0;
            case IN_CIRC -> 1.0 - Math.sqrt(1.0 - t * t);
            case OUT_CIRC -> Math.sqrt(1.0 - (t - 1.0) * (t - 1.0));
            case IN_OUT_CIRC -> t < 0.5 ? (1.0 - Math.sqrt(1.0 - 4.0 * t * t)) / 2.0 : (Math.sqrt(1.0 - Math.pow(-2.0 * t + 2.0, 2.0)) + 1.0) / 2.0;
            case IN_BOUNCE -> 1.0 - bounce(1.0 - t);
            case OUT_BOUNCE -> bounce(t);
            case IN_OUT_BOUNCE -> t < 0.5 ? (1.0 - bounce(1.0 - 2.0 * t)) / 2.0 : (1.0 + bounce(2.0 * t - 1.0)) / 2.0;
            // Back curves overshoot: at t 0.25 this gives 0.0422 - 0.1063 ≈ -0.064, so results can
            // leave 0..1.
            case IN_BACK -> 2.70158 * t * t * t - 1.70158 * t * t;
            case OUT_BACK -> 1.0 + 2.70158 * Math.pow(t - 1.0, 3.0) + 1.70158 * Math.pow(t - 1.0, 2.0);
            case IN_OUT_BACK -> t < 0.5
                ? Math.pow(2.0 * t, 2.0) * (3.5949095 * 2.0 * t - 2.5949095) / 2.0
                : (Math.pow(2.0 * t - 2.0, 2.0) * (3.5949095 * (t * 2.0 - 2.0) + 2.5949095) + 2.0) / 2.0;
            // Both ends are pinned, because at t 0 the formula leaves a residue of 2^-10 times a
            // sine.
            case IN_ELASTIC -> t == 0.0 || t == 1.0 ? t : -Math.pow(2.0, 10.0 * t - 10.0) * Math.sin((t * 10.0 - 10.75) * 2.0 * Math.PI / 3.0);
            case OUT_ELASTIC -> t == 0.0 || t == 1.0 ? t : Math.pow(2.0, -10.0 * t) * Math.sin((t * 10.0 - 0.75) * 2.0 * Math.PI / 3.0) + 1.0;
            case IN_OUT_ELASTIC -> t == 0.0 || t == 1.0 ? t : t < 0.5
                ? -(Math.pow(2.0, 20.0 * t - 10.0) * Math.sin((20.0 * t - 11.125) * 2.0 * Math.PI / 4.5)) / 2.0
                : Math.pow(2.0, -20.0 * t + 10.0) * Math.sin((20.0 * t - 11.125) * 2.0 * Math.PI / 4.5) / 2.0 + 1.0;
        };
        return (float) value;
    }

    private static double in(final double t, final int power) {
        return Math.pow(t, power);
    }

    private static double out(final double t, final int power) {
        return 1.0 - Math.pow(1.0 - t, power);
    }

    private static double inOut(final double t, final int power) {
        // The two halves meet at 0.5. For power 3, t 0.25 gives 4·0.015625 = 0.0625 and t 0.75
        // gives 1 - 0.5³/2 = 0.9375.
        return t < 0.5 ? Math.pow(2.0, power - 1) * Math.pow(t, power) : 1.0 - Math.pow(-2.0 * t + 2.0, power) / 2.0;
    }

    private static double bounce(final double t) {
        // Four parabolic arcs split at 1/2.75, 2/2.75 and 2.5/2.75. Each arc reaches 1 at its
        // ends, for example 7.5625·(1/2.75)² = 1, and its lows are 0.75, 0.9375 and 0.984375.
        if (t < 1.0 / 2.75) {
            return 7.5625 * t * t;
        } else if (t < 2.0 / 2.75) {
            return 7.5625 * (t - 1.5 / 2.75) * (t - 1.5 / 2.75) + 0.75;
        } else if (t < 2.5 / 2.75) {
            return 7.5625 * (t - 2.25 / 2.75) * (t - 2.25 / 2.75) + 0.9375;
        }
        return 7.5625 * (t - 2.625 / 2.75) * (t - 2.625 / 2.75) + 0.984375;
    }
}
