package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FareCalculatorTest {

    private static double fee(FareCalculator meter, String name) {
        return ReflectionHelpers.<Double>getField(meter, name);
    }

    @Test
    public void extraFeesLandOnTheirOwnFee() {
        // Start fee 5.00, no tariffs in use, no minimum fare.
        FareCalculator meter = new FareCalculator(5.0, 0.1, true, false, 0.0, false,
                RuntimeEnvironment.getApplication(),
                0, 0, 0, 0, 0, 0, 0, 0, 0,
                false, 0.0, false, false, false, 0.0, false, 0.0, 1440);

        meter.setExtraFeeOne(3.0);
        meter.addExtraFeeTwo(2.0);
        meter.addExtraFeeTwo(1.5);
        // Setting fee one again replaces it and leaves the added fee two alone.
        meter.setExtraFeeOne(4.0);

        assertEquals(4.0, fee(meter, "extraFeeOne"), 0.0001);
        assertEquals(3.5, fee(meter, "extraFeeTwo"), 0.0001);
        // The fare sums the start fee and both extra fees.
        assertEquals(12.5, meter.getRoundedTotal(), 0.0001);
    }
}
