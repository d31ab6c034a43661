/*
 * Exercises MathUtils' clamp, min and max helpers and the Kotlin progressions it builds: a
 * descending vector scaled to a step, and a range whose end is excluded. It also checks that an
 * IllegalArgumentException is raised for a clamp whose minimum is above its maximum and for a
 * scale of zero.
 */
package fb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

public class MathUtilsTest {

    @Test
    public void clampsVectorsAndRanges() {
        assertEquals(10, MathUtils.clampInt(15, 0, 10));
        assertEquals(0, MathUtils.clampInt(-3, 0, 10));
        assertEquals(7L, MathUtils.clampLong(7L, 0L, 10L));
        assertEquals(9, MathUtils.maxInt(9, 4));
        assertEquals(4L, MathUtils.minLong(9L, 4L));

        // 10 down to 1, every third: 10, 7, 4, 1.
        IntProgression v = MathUtils.scaleVector(MathUtils.createVector(10, 1), 3);
        // The vector runs downward, so the scale 3 appears as step -3, and the last element stays
        // 1 because 10 - 3 * 3 = 1.
        assertEquals(10, v.getFirst());
        assertEquals(1, v.getLast());
        assertEquals(-3, v.getStep());

        // The end is left out: 0, 1, 2.
        IntRange r = MathUtils.createRange(0, 3);
        assertEquals(0, r.getFirst());
        assertEquals(2, r.getLast());
    }

    @Test(expected = IllegalArgumentException.class)
    public void clampWithMinAboveMaxIsRefused() {
        MathUtils.clampInt(5, 10, 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void scalingByZeroIsRefused() {
        MathUtils.scaleVector(MathUtils.createVector(5, 1), 0);
    }
}
