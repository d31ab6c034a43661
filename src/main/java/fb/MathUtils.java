package fb;

import org.jetbrains.annotations.NotNull;

/**
 * Static facade: every method forwards its arguments unchanged to the same-named static method
 * inherited from MathBase, so results and edge cases, such as min greater than max in a clamp, are
 * exactly MathBase's.
 */
public final class MathUtils extends MathBase {

    public static int maxInt(int a, int b) {
        return MathBase.maxInt(a, b);
    }

    public static long maxLong(long a, long b) {
        return MathBase.maxLong(a, b);
    }

    public static int minInt(int a, int b) {
        return MathBase.minInt(a, b);
    }

    public static long minLong(long a, long b) {
        return MathBase.minLong(a, b);
    }

    public static int clampInt(int v, int min, int max) {
        return MathBase.clampInt(v, min, max);
    }

    public static long clampLong(long v, long min, long max) {
        return MathBase.clampLong(v, min, max);
    }

    @NotNull
    public static Vector createVector(int x, int y) {
        return MathBase.createVector(x, y);
    }

    @NotNull
    public static Vector scaleVector(@NotNull Vector v, int k) {
        return MathBase.scaleVector(v, k);
    }

    @NotNull
    public static Range createRange(int a, int b) {
        return MathBase.createRange(a, b);
    }

}
