/*
 * Checks that MaskBuilder.buildMask packs the locations of a list of steps into one bit row of
 * twelve-bit values, most significant bit first.
 */
package dranoto;

import static org.junit.Assert.assertEquals;

import com.google.zxing.common.BitArray;

import java.util.Arrays;

import org.junit.Test;

import ridemodel.Location2;
import ridemodel.Stage;

public class MaskBuilderTest {

    @Test
    public void packsTwelveBitsPerValueMostSignificantFirst() {
        Stage stage = new Stage(0);
        // First step: only its destination 5; second: 0xABC and 1; third is open: only 0x800.
        BitArray mask = MaskBuilder.buildMask(Arrays.asList(
                new Step(new Location2(999), new Location2(5), stage, false),
                new Step(new Location2(0xABC), new Location2(1), stage, false),
                new Step(new Location2(0x800), null, stage, true)));

        // Four twelve-bit values make 48 bits: 5 is 000000000101, 0xABC is 101010111100, 1 is
        // 000000000001 and 0x800 is 100000000000; the first step's 999 has no place in the row.
        String expected = "000000000101" + "101010111100" + "000000000001" + "100000000000";
        assertEquals(expected.length(), mask.getSize());
        StringBuilder actual = new StringBuilder();
        // Copies the mask into a string of 0s and 1s so that a failure shows which bit differs.
        for (int i = 0; i < mask.getSize(); i++) {
            actual.append(mask.get(i) ? '1' : '0');
        }
        assertEquals(expected, actual.toString());
    }
}
