package app.fare;

import java.io.Serializable;
import java.math.BigDecimal;

import w6.c_2;

public class FareSettings implements Serializable {

	/**
	 * The three fee-type enums share constant names but are distinct types, so values never
	 * convert between them.
	 */
	public enum DistanceFeeType {
		OFF ,
		NORMAL,
		CUSTOM
	}

	public enum TimeFeeType {
		OFF ,
		NORMAL,
		CUSTOM
	}

	public enum StartFeeType {
		OFF ,
		NORMAL,
		CUSTOM
	}

	@c_2("name")
	public String name = "Extra";


	@c_2("start_fee_type")
	public StartFeeType startFeeType = StartFeeType.NORMAL;

	@c_2("distance_fee_type")
	public DistanceFeeType distanceFeeType = DistanceFeeType.OFF;

	@Deprecated
	@c_2("bytime")
	public boolean byTime = false;

	@c_2("time_fee_type")
	public TimeFeeType timeFeeType = TimeFeeType.OFF;


	@c_2("onlyStartFee")
	public boolean onlyStartFee = false;


	/**
	 * new BigDecimal(0.0) is zero at scale 0; compare amounts with compareTo, since equals treats
	 * 0 and 0.00 as different.
	 */
	@c_2("fee")
	public BigDecimal fee = new BigDecimal(0.0);

	@c_2("byTimeCustomFee")
	public BigDecimal byTimeCustomFee = new BigDecimal(0.0);

	@c_2("byDistanceCustom")
	public BigDecimal byDistanceCustom = new BigDecimal(0.0);

	@c_2("custoStartFee")
	public BigDecimal customStartFee = new BigDecimal(0.0);


	@c_2("custoTimeFee")
	public BigDecimal customTimeFee = new BigDecimal(0.0);

	
}
