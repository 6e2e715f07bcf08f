package com.dalnoren.videoedit.common;

/**
 * Utility class for math operations.
 */
public class MathUtils {

    /** Clamp a value to an interval */
    public static float clamp(float data, float min, float max) {
        return Math.max(min, Math.min(max, data));
    }

    /** Clamp a value to an interval */
    public static long clamp(long data, long min, long max) {
        return Math.max(min, Math.min(max, data));
    }

    /** rescale a value inside an interval to a desired one */
    public static float rescale(float value, float inMin, float inMax, float outMin, float outMax) {
        // If either interval has equal ends, the value comes back unchanged and unclamped.
        float rescaled = value;

        if (outMax > outMin) {
            if (inMax > inMin) {
                // For example, 5 in [0, 10] rescaled to [100, 200] gives 150; values outside the
                // input are clamped first.
                rescaled = (clamp(value, inMin, inMax) - inMin) / (inMax - inMin) * (outMax - outMin) + outMin;
            } else if (inMin > inMax) {
                rescaled = (clamp(value, inMax, inMin) - inMax) / (inMin - inMax) * (outMax - outMin) + outMin;
            }
        } else if (outMin > outMax) {
            if (inMax > inMin) {
                rescaled = (clamp(value, inMin, inMax) - inMin) / (inMax - inMin) * (outMin - outMax) + outMax;
            } else if (inMin > inMax) {
                rescaled = (clamp(value, inMax, inMin) - inMax) / (inMin - inMax) * (outMin - outMax) + outMax;
            }
        }
        return rescaled;
    }

}
