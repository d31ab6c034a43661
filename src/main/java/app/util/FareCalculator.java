/*
 * Meters a taxi fare. The constructor loads four distance tariffs and a minimum fee from stored
 * settings. It uses the day or night set, less an optional percentage discount. Callers then feed
 * distance through addLocationDistance or addDistance, and each tick call counts one second of
 * driving or waiting time. Distance is kept in four buckets by rate number and priced as bucket
 * times tariff. Each charge is republished only when it passes its next step of dropInterval, and
 * every change rebuilds total from all parts minus discountAmount. The held and stopped flags, set
 * from outside, decide which of these counts move, and finishFare recomputes everything from the
 * raw counters and applies the minimum fee.
 */
package app.util;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import app.prefs.Settings2;

public class FareCalculator {
    private double totalKm = 0; // TOTAL DISTANCE KM calulcated by driving
    private double totalMiles = 0; // TOTAL DISTANCE MILES calculated by driving
    /**
     * Step size for every charge. Each charge is rounded to it and republished only when the raw
     * amount passes a threshold that rises by this much each time. The constructor replaces zero
     * or negative values with 0.1.
     */
    public double dropInterval = 0.1f; // DROPINTERVAL
    private int timeCount = 0; // TIME COUNTS IN SECONDS DRIVING
    private String elapsedText = "00:00:00"; // TOTAL TIME DRIVING
    private double meterFare = 0; // CALCULATED DISTANCEFARE FOR KILOMETERS
    private double imperialFare = 0; // CALCULATED DISTANCEFARE FOR MILES
    private double meterTotal = 0; // SUM OF CALCULATED DISTANCE FARES
    private double total = 0; // TOTAL CALCULATED ALL STUFF
    private double discount = 0; // NOT USED
    private double maxDistance = 1000; // NOT USED
    private boolean metric = true; // TRUE IF KM
    private int waitCount = 0; // TIME COUNT FOR WAITING
    private double waitFee = 0; // CALCULATED FARE FOR WAITING
    private double waitInterval = 0; // WAITING FEE FOR ONE SECOND
    private double unusedRate = 0; // NOT USED
    private boolean stopped = false; // TAXI DRIVE STOPPED?
    private int unusedCounter = 0; // NOT USED
    private double timeFee = 0; // CALCULATED FEE FOR TOTAL TIME
    private double unusedValue = 0; // NOT USED
    private double unusedAmount = 0; // NOT USED
    private double timeUnitCost = 0; // CALCULATED TIME UNIT COST FOR ONE SECOND
    private double startFee = 0; // START FEE
    private double timeTemp = 0; // TEMPORARY TIME FEE FOR CALCULATION
    private double waitTemp = 0; // TEMPORARY WAITING FEE FOR CALCULATION
    /**
     * Cap on charged waiting, in minutes. With 5, tick stops counting waitCount after 300 stopped
     * ticks, so the wait fee stops growing.
     */
    private int waitMinutes;
    private double discountPercent;
    /**
     * Only when this is true does the constructor keep the stored minimum fare as minFee;
     * otherwise minFee is 0.
     */
    public boolean airportEnabled;
    double percentBase = 100;
    private boolean held = false; // TAXI DRIVING HELD?
    private boolean timeAndDistance = false; // TIME AND DISTANCE MODE
    private boolean fixedPrice = false; // FIXED PRICE MODE
    private boolean fareCalculated = false; // DISTANCE FARE CALCULATED?
    private boolean customDistance = false; // TAXI APPLIES A CUSTOM DISTANCE FEE?
    private double customDistanceFee = 0; // TAXI CUSTOM DISTANCE FEE
    private double discountAmount = 0; // DISCOUNT
    private double extraFeeOne = 0; // EXTRA FEE NUMBER 1
    private double extraFeeTwo = 0; // EXTRA FEE NUMBER 2
    private boolean nightMode;
    /**
     * Distance run under each rate number, in the unit the distance methods pass in.
     * computeRateFare and finishFare multiply each bucket by the matching tariff.
     */
    private double rateOneKm = 0;
    private double rateTwoKm = 0;
    private double rateThreeKm = 0;
    private double rateFourKm = 0;
    private double tariffOne = 0; // TARIFF 1
    private double tariffTwo = 0; // TARIFF 2
    private double tariffThree = 0; // TARIFF 3
    private double tariffFour = 0; // TARIFF 4
    /**
     * Extra charges assigned directly by callers. Setting them triggers nothing, so they enter
     * total only at the next updateTotal or finishFare.
     */
    public double extraOne = 0;
    public double extraTwo = 0;
    public double extraThree = 0;
    public double extraFour = 0;
    public double extraFive = 0;
    public double extraSix = 0;
    public double extraSeven = 0;
    public double extraEight = 0;
    /**
     * Floor used only by finishFare, and only when it is positive and the price is not fixed.
     */
    public double minFee = 0;
    private boolean unusedFlagOne = false; // NOT USED
    private boolean unusedFlagTwo = false; // NOT USED
    private double unusedAmountTwo = 0; // NOT USED
    /**
     * Distance price the buckets must reach before meterFare or imperialFare is refreshed. It
     * starts at the constructor's dropInterval argument and rises by dropInterval at each refresh.
     */
    private double nextThreshold;

    public FareCalculator(double startFee, double dropInterval, boolean metric,
                          boolean timeAnddistance, double airportFee, boolean fixedPrice, Context context,
                          double extraFee1, double extraFee2, double extraFee3, double extraFee4,
                          double extraFee5, double extraFee6,
                          double extraFee7, double extraFee8, double extraFee9, boolean customDistanceEnable,
                          double customDistanceFee, boolean nightMode, boolean fareFee, boolean unusedFlag2,
                          double unusedAmount2, boolean firstTariffModeValue, double discountPercentValue,
                          int someday) {
        waitMinutes = someday;
        discountPercent = discountPercentValue;
        airportEnabled = fareFee;
        this.nightMode = nightMode;
        Log.e("TaxiData", "Night Mode? " + this.nightMode);
        timeAndDistance = timeAnddistance;
        this.fixedPrice = fixedPrice;
        // This sum lasts only until the first updateTotal. That call rebuilds total from startFee
        // and the fee fields, not from airportFee or the extraFee arguments.
        total = total + startFee + airportFee + extraFee1 + extraFee2
                + extraFee3 + extraFee4 + extraFee5 + extraFee6 + extraFee7;
        this.metric = metric;
        this.dropInterval = dropInterval;
        unusedFlagTwo = unusedFlag2;
        unusedAmountTwo = unusedAmount2;
        // Zero or negative intervals become 0.1. nextThreshold below still takes the argument as
        // passed.
        if (dropInterval <= 0) {
            this.dropInterval = 0.1f;
        }
        StringPairHelper.handleFirst("STROKE", "DropVal:" + this.dropInterval);
        this.startFee = startFee;
        nextThreshold = dropInterval;
        Settings2 p = new Settings2(context, "SyrazoQuarotec");
        // getTariffs must yield at least four values, since indexes 0 to 3 are read below.
        double[] values = p.getTariffs();
        float minFare = 0.0f;
        try {
            // Any exception here is swallowed, leaving minFare at 0. firstTariffModeValue switches
            // the key read to the airport minimum.
            minFare = AppUtils.toFloat(p.getDoubleOr("minfare", 0.0)).floatValue();
            if (firstTariffModeValue) {
                minFare = AppUtils.toFloat(p.getDoubleOr("airportmin", 0.0)).floatValue();
            }
        } catch (Exception ignored) {
        }
        try {
            if (airportEnabled) minFee = minFare;
            else minFee = 0;

        } catch (Exception e) {
            Log.e("TaxiData", e.toString());
        }
        // A fixed-price fare never gets a minimum, whatever airportEnabled says.
        if (fixedPrice) minFee = 0;
        if (nightMode) {
            Log.e("TaxiData", "GET NIGHT TRAFIS");
            values = p.getNightTariffs();
        }
        tariffOne = values[0];
        tariffTwo = values[1];
        tariffThree = values[2];
        tariffFour = values[3];
        customDistance = customDistanceEnable;
        this.customDistanceFee = customDistanceFee;
        // Each tariff is cut by discountPercent percent. A tariff of 2.00 with 10 becomes 2.00 -
        // 0.02 * 10 = 1.80.
        if (discountPercent > 0) {
            tariffOne -= (tariffOne / 100.0) * discountPercent;
            tariffTwo -= (tariffTwo / 100.0) * discountPercent;
            tariffThree -= (tariffThree / 100.0) * discountPercent;
            tariffFour -= (tariffFour / 100.0) * discountPercent;
        }
        // The custom fee replaces tariff one after the discount, so it is charged undiscounted. In
        // this mode addRateDistance also sends all distance to bucket one.
        if (customDistanceEnable) tariffOne = customDistanceFee;
        Log.e("TaxiData", "TARIF PARAMETERS");
        new StringBuilder().append("StartFee:").append(startFee);
        new StringBuilder().append("StartFee Total:").append(total);
        new StringBuilder().append("Metric? ").append(metric);
        new StringBuilder().append("AIRPORT FEE:").append(airportFee);
        new StringBuilder().append("TimeAndDistance:").append(timeAnddistance);
        new StringBuilder().append("FIXEDPRICE:").append(fixedPrice);
        new StringBuilder().append("FixedPrice:").append(this.fixedPrice);
        new StringBuilder().append("Tarifs: T1:").append(tariffOne)
                .append(" T2:").append(tariffTwo).append(" T3:")
                .append(tariffThree).append(" T4:").append(tariffFour);
        new StringBuilder().append("Extras fees: E1:").append(extraFee1)
                .append(" E2:").append(extraFee2).append(" E3:")
                .append(extraFee3).append(" E4:").append(extraFee4);
        new StringBuilder().append("customDistanceEnable? ").append(customDistanceEnable);
        new StringBuilder().append("custoDistanceFee:").append(customDistanceFee);
        Log.e("TaxiData", "Dropinterval:" + this.dropInterval);
        StringPairHelper.handleFirst("TimeMode", "TimeAndDistance:" + timeAnddistance);
    }

    /**
     * Adds distance to the bucket for rateNum, and adds nothing while stopped. Custom-distance
     * mode forces bucket one, and any rate number outside 1 to 4 also lands in bucket one.
     */
    private void addRateDistance(double distanceKm, int rateNum) {
        if (stopped) return;
        new StringBuilder().append("ACTIVE RATENUM ").append(rateNum).append(" T1:").append(tariffOne);
        if (rateNum == 1 || customDistance) rateOneKm += distanceKm;
        else if (rateNum == 2) rateTwoKm += distanceKm;
        else if (rateNum == 3) rateThreeKm += distanceKm;
        else if (rateNum == 4) rateFourKm += distanceKm;
        else rateOneKm += distanceKm;
    }

    /**
     * Raw distance price before rounding. For example, 1.5 in bucket one at 2.00 plus 0.5 in
     * bucket two at 3.00 gives 4.50.
     */
    private double computeRateFare() {
        return ((rateOneKm * tariffOne) + (rateTwoKm * tariffTwo) + (rateThreeKm * tariffThree) + (rateFourKm * tariffFour));
    }

    /**
     * Picks meterFare or imperialFare by metric and recomputes total from scratch, so
     * discountAmount is subtracted once per rebuild rather than piling up. meterTotal adds the
     * current distance fare on every call, including calls from tick.
     */
    private void updateTotal() {
        if (metric) {
            meterTotal += meterFare;
            total = (((((((((((((timeFee + waitFee) + startFee) + meterFare) + extraFeeOne) + extraFeeTwo) + extraOne) + extraTwo) + extraThree) + extraFour) + extraFive) + extraSix) + extraSeven) + extraEight) - discountAmount;
        } else {
            meterTotal += imperialFare;
            total = (((((((((((((timeFee + waitFee) + startFee) + imperialFare) + extraFeeOne) + extraFeeTwo) + extraOne) + extraTwo) + extraThree) + extraFour) + extraFive) + extraSix) + extraSeven) + extraEight) - discountAmount;
        }
    }

    /**
     * Replaces the first extra fee, while addExtraFeeTwo adds to the second.
     */
    public void setExtraFeeOne(double extra) {
        extraFeeOne = extra;
        updateTotal();
    }

    public void addExtraFeeTwo(double fee) {
        extraFeeTwo += fee;
        updateTotal();
    }

    /**
     * Counts one second and then rebuilds total. While held nothing changes; while stopped it
     * counts waiting time, otherwise driving time.
     */
    public void tick() {
        if (held) return;
        if (stopped) {
            double timePlus;
            StringPairHelper.handleFirst("TaxiData", "WAITING! CALC");
            // Waiting is charged only up to waitMinutes*60 seconds. Beyond that, waitCount and
            // waitFee stay put.
            if (waitCount < ((waitMinutes * 60))) {
                waitCount++;
                timePlus = waitCount * waitInterval;
                // Take 0.1 per second, an interval of 0.5, and waitTemp at 0.5. Raw amounts 0.2 to
                // 0.4 change nothing; 0.5 updates the fee and moves waitTemp to 1.0. Each step
                // moves waitTemp by one interval only, so a per-second cost above the interval
                // updates the fee on every tick.
                if (timePlus >= waitTemp) {
                    waitTemp += dropInterval;
                    double total = AppUtils2.roundToInterval(timePlus, dropInterval);
                    StringPairHelper.handleFirst("TaxiData", "TEMPTOTAL FOR WAIT:" + total);
                    waitFee = total;
                }
            }
        } else {
            new StringBuilder().append("BY TIME CALC! Feeinsec:").append(timeUnitCost);
            timeCount++;
            double totalTime = timeCount * timeUnitCost;
            // Driving time uses the same stepping against timeTemp. A fixed-price fare still
            // advances the counter and threshold, but timeFee stays unchanged.
            if (totalTime >= timeTemp) {
                timeTemp += dropInterval;
                StringPairHelper.handleSecond("TaxiData", "TIME TEMPTOTAL PURE:" + totalTime);
                totalTime = AppUtils2.roundToInterval(totalTime, dropInterval);
                StringPairHelper.handleSecond("TaxiData", "TIME TEMPTOTAL:" + totalTime);
                if (!fixedPrice) {
                    timeFee = totalTime;
                }
            }
        }
        updateTotal();
    }

    /**
     * Turns the gap between two fixes into km (distanceTo gives metres) and miles (km / 1.61). The
     * trip totals grow even while paused, waiting or held. Only an active drive reaches the rate
     * buckets and the fare.
     */
    public void addLocationDistance(Location prev, Location now, double locationSpeed, boolean paused, boolean waiting, int rateNum) {
        if (prev == null || now == null) return;
        double distance = now.distanceTo(prev) / 1000.0f;
        new StringBuilder().append("distance calculated: ").append(distance).append(" km");
        if (distance <= 0) return;
        double distanceMiles = distance / 1.61f;
        totalMiles += distanceMiles;
        totalKm += distance;
        // A custom-distance fare with no positive fee charges no distance.
        if (customDistance && customDistanceFee <= 0) return;
        if (paused || waiting || held) return;
        if (metric) {
            addRateDistance(distance, rateNum);
        } else {
            addRateDistance(distanceMiles, rateNum);
        }
        double price;
        if (metric) price = computeRateFare();
        else price = computeRateFare();
        // Take an interval of 0.1, tariff 2.00 and threshold 0.1. A first 0.03 km prices at 0.06
        // and returns here. A further 0.03 km prices at 0.12, refreshes the fare and raises the
        // threshold to 0.2.
        if (price < nextThreshold) return;
        new StringBuilder().append("Price:").append(price).append(" Distancekm ").append(totalKm);
        // Marks that a first step was reached; finishFare charges distance only after this.
        fareCalculated = true;
        nextThreshold += dropInterval;
        double total = AppUtils2.roundToInterval(price, dropInterval);
        if (!fixedPrice) {
            if (metric) meterFare = total;
            else imperialFare = total;
        }
        updateTotal();
    }

    /**
     * Same stepping as addLocationDistance, but for a distance the caller already measured.
     * Nothing at all is counted while stopped or held. With miles true the distance goes unchanged
     * into both totals; with it false it is taken as miles and times 1.61 for totalKm. The bucket
     * always gets the raw distance.
     */
    public void addDistance(double distance, double meterSpeed, boolean mIsStopped, boolean waiting,
                            boolean miles, int rateNum) {
        StringPairHelper.handleFirst("TaxiData", "calculateDistance called");
        if (stopped || held || distance <= 0) return;
        if (customDistance && customDistanceFee <= 0) return;
        if (miles) {
            StringPairHelper.handleFirst("STROKE", "METRIC!");
            totalKm += distance;
            totalMiles += distance;
        } else {
            totalMiles += distance;
            totalKm += 1.61f * distance;
        }
        // Waiting or paused by the caller: the distance counts toward the totals only, not the
        // fare.
        if (mIsStopped || waiting || held) {
            StringPairHelper.handleFirst("STROKE", "WAITING!");
            return;
        }
        if (metric) {
            addRateDistance(distance, rateNum);
        } else {
            addRateDistance(distance, rateNum);
        }
        double price;
        if (metric) price = computeRateFare();
        else price = computeRateFare();
        if (price < nextThreshold) return;
        StringPairHelper.handleFirst("TaxiData", "Price:" + price + " Distancekm " + totalKm);
        fareCalculated = true;
        nextThreshold += dropInterval;
        double total = AppUtils2.roundToInterval(price, dropInterval);
        if (!fixedPrice) {
            if (metric) meterFare = total;
            else imperialFare = total;
        }
        updateTotal();
    }
    /**
     * Reads the running total through AppUtils2.round with 2 as the precision; the stored total is
     * not changed.
     */
    public double getRoundedTotal() {
        Log.e("STROKE", "GET Total:" + total);
        return AppUtils2.round(total, 2);
    }
    /**
     * Builds the final price. Time and waiting fees are rebuilt from the raw counters, not the
     * stepped values, so seconds since the last step are charged too. The distance fare is rebuilt
     * from the buckets.
     */
    public double finishFare() {
        StringPairHelper.handleFirst("LASTFARE", "Total:" + total);
        double totalTime2 = timeCount * timeUnitCost;
        // Unlike tick, this sets timeFee even for a fixed-price fare.
        timeFee = AppUtils2.roundToInterval(totalTime2, dropInterval);
        StringPairHelper.handleFirst("LASTFARE", "Total time:" + totalTime2);
        double totalWaiting = waitCount * waitInterval;
        waitFee = AppUtils2.roundToInterval(totalWaiting, dropInterval);
        StringPairHelper.handleFirst("LASTFARE", "Total waiting:" + totalWaiting);
        double totalDistance = 0;
        // Distance that never reached the first step is not charged, because fareCalculated is
        // still false; a fixed price charges no distance either.
        if ((!fareCalculated) || fixedPrice) {
            totalDistance = 0;
        } else {
            totalDistance = (rateOneKm * tariffOne) + (rateTwoKm * tariffTwo) + (rateThreeKm * tariffThree) + (rateFourKm * tariffFour);
            totalDistance = AppUtils2.roundToInterval(totalDistance, dropInterval);
            StringPairHelper.handleFirst("LASTFARE", "TOTALDISTANCE FARE:" + totalDistance);
            StringPairHelper.handleFirst("LASTFARE", "TOTALDISTANCE:" + (rateOneKm + rateTwoKm + rateThreeKm + rateFourKm));
            StringPairHelper.handleFirst("LASTFARE", "TOTALDISTANCE km:" + totalKm);
            StringPairHelper.handleFirst("LASTFARE", "T1:" + rateOneKm + " " + tariffOne + " " + (rateOneKm * tariffOne));
            StringPairHelper.handleFirst("LASTFARE", "T2:" + rateTwoKm + " " + tariffTwo + " " + (rateTwoKm * tariffTwo));
            StringPairHelper.handleFirst("LASTFARE", "T3:" + rateThreeKm + " " + tariffThree + " " + (rateThreeKm * tariffThree));
            StringPairHelper.handleFirst("LASTFARE", "T4:" + rateFourKm + " " + tariffFour + " " + (rateFourKm * tariffFour));
        }
        if (metric) {
            total = (((((((((((((timeFee + waitFee) + startFee) + totalDistance) + extraFeeOne) + extraFeeTwo) + extraOne) + extraTwo) + extraThree) + extraFour) + extraFive) + extraSix) + extraSeven) + extraEight) - discountAmount;
        } else {
            total = (((((((((((((timeFee + waitFee) + startFee) + totalDistance) + extraFeeOne) + extraFeeTwo) + extraOne) + extraTwo) + extraThree) + extraFour) + extraFive) + extraSix) + extraSeven) + extraEight) - discountAmount;
        }
        StringPairHelper.handleFirst("LASTFARE", "Total after check:" + total);
        new StringBuilder().append("CHECK MINFEE:").append(minFee).append(" ")
                .append(total);
        // With minFee 5.00 and a computed 3.20 this returns 5.00. A fixed-price fare or a minFee
        // of 0 keeps 3.20.
        if (minFee > 0 && total < minFee && !fixedPrice) total = minFee;
        return AppUtils2.round(total, 2);
    }
    /**
     * Trip distance in the unit chosen by metric, including distance reported while the caller was
     * waiting.
     */
    public double getDistance() {
        if (metric) {
            return totalKm;
        }
        return totalMiles;
    }
    /**
     * Live distance fare from the buckets, rounded to dropInterval. Unlike finishFare, it ignores
     * fareCalculated and fixedPrice.
     */
    public double getDistanceFare() {
        return AppUtils2.roundToInterval(((rateOneKm * tariffOne) + (rateTwoKm * tariffTwo) + (rateThreeKm * tariffThree) + (rateFourKm * tariffFour)), dropInterval);
    }
    public int getTimeCount() {
        return timeCount;
    }
    public double getTimeFee() {
        return timeFee;
    }
    public int getWaitCount() {
        return waitCount;
    }
    public double getWaitFee() {
        return waitFee;
    }
    /**
     * Folds the final total into discountAmount before rebuilding. For example, parts summing to
     * 12 with no earlier discount make finishFare return 12 and discountAmount become 12. The
     * rebuilt total is then 0 when meterFare matches the final distance fare and no minimum
     * applied.
     */
    public void finish() {
        finishFare();
        discountAmount += total;
        updateTotal();
    }
    /**
     * Discounts add up, and each call lowers total at once.
     */
    public void addDiscount(double discount) {
        discountAmount += discount;
        updateTotal();
    }
    /**
     * While held, tick and both distance methods add no charge.
     */
    public void setHeld(boolean held) {
        this.held = held;
    }
    /**
     * While stopped, tick counts waiting instead of driving time, and no distance enters the rate
     * buckets.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
    /**
     * Turns per-minute rates into per-second costs for tick, so 1.20 per minute becomes 0.02 per
     * second. fee2 becomes the first threshold for both time and wait stepping. Until this runs,
     * both per-second costs are 0.
     */
    public void initTimeFee(double feeInMin, double waitingFee, double fee2) {
        new StringBuilder().append("intialize timefee ").append(feeInMin);
        timeUnitCost = feeInMin / 60.0d;
        waitInterval = waitingFee / 60;
        timeTemp = fee2;
        waitTemp = fee2;
    }
}
