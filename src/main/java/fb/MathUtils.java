package fb;

import org.jetbrains.annotations.NotNull;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Static facade: every method forwards its arguments unchanged to Kotlin's kotlin.ranges.RangesKt
 * (coerceAtLeast, coerceAtMost, coerceIn, downTo, step, until), so results and edge cases, such as
 * min greater than max in a clamp, are exactly Kotlin's.
 */
public final class MathUtils {

    public static int maxInt(int a, int b) {
        return RangesKt.coerceAtLeast(a, b);
    }

    public static long maxLong(long a, long b) {
        return RangesKt.coerceAtLeast(a, b);
    }

    public static int minInt(int a, int b) {
        return RangesKt.coerceAtMost(a, b);
    }

    public static long minLong(long a, long b) {
        return RangesKt.coerceAtMost(a, b);
    }

    public static int clampInt(int v, int min, int max) {
        return RangesKt.coerceIn(v, min, max);
    }

    public static long clampLong(long v, long min, long max) {
        return RangesKt.coerceIn(v, min, max);
    }

    @NotNull
    public static IntProgression createVector(int x, int y) {
        return RangesKt.downTo(x, y);
    }

    @NotNull
    public static IntProgression scaleVector(@NotNull IntProgression v, int k) {
        return RangesKt.step(v, k);
    }

    @NotNull
    public static IntRange createRange(int a, int b) {
        return RangesKt.until(a, b);
    }

}
