package dranoto;

import com.google.zxing.common.BitArray;
import java.util.List;

/**
 * Packs the 12-bit values of a step list into a bit row, most significant bit
 * first.
 *
 * <p>The first step contributes only its {@code to} value. Every later step
 * contributes its {@code from} value and, when present, its {@code to}
 * value.</p>
 */
final class MaskBuilder
{
    /**
     * Static helper only; there are no instances.
     */
    private MaskBuilder() {}

    /**
     * Writes the values of the given steps into a new bit row, MSB-first,
     * twelve bits per value.
     *
     * @param steps the step chain (the last step may be open)
     * @return the filled bit row
     */
    static BitArray buildMask(final List<Step> steps)
    {
        int bits = 12;                             // 12 bits per value
        // The first step gives one value and every later step gives two, so n steps need 2n - 1
        // values. Three closed steps give 5 values, or 60 bits.
        int locations = (steps.size() << 1) - 1;   // 2*n - 1

        final Step last = steps.get(steps.size() - 1);
        // Only the last step is counted as open. The list must not be empty, and its first step
        // needs a destination.
        if (last.getTo() == null)
        {
            locations--;                        // open end: no destination
        }

        int counter = 0;
        final BitArray mask = new BitArray(locations * bits);

        // First step: only its destination.
        int location = steps.get(0).getTo().getValue();
        // Bits go out from bit 11 down to bit 0, so value 5 sets positions counter+9 and
        // counter+11. Bits above 11 are dropped.
        for (int i = 11; i >= 0; i--)
        {
            if ((1 << i & location) != 0) mask.set(counter);
            counter++;
        }

        // Remaining steps: source; destination only when non-null.
        for (int step = 1; step < steps.size(); step++)
        {
            final Step chunk = steps.get(step);

            location = chunk.getFrom().getValue();
            for (int i = 11; i >= 0; i--)
            {
                if ((1 << i & location) != 0) mask.set(counter);
                counter++;
            }
            if (chunk.getTo() != null)
            {
                final int mark = chunk.getTo().getValue();
                for (int i = 11; i >= 0; i--)
                {
                    if ((1 << i & mark) != 0) mask.set(counter);
                    counter++;
                }
            }
        }

        return mask;
    }
}
