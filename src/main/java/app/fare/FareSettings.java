/*
 * Settings for one fare, mapped to JSON keys through Gson SerializedName annotations. The start,
 * distance and time fees each have their own OFF, NORMAL or CUSTOM mode, and amounts are kept as
 * BigDecimal. A new instance starts with the normal start fee and with the distance and time fees
 * off. Every field is public, so callers read and write the fields directly.
 */
package app.fare;

import java.io.Serializable;
import java.math.BigDecimal;

import com.google.gson.annotations.SerializedName;

public class FareSettings implements Serializable {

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

	@SerializedName("name")
	public String name = "Extra";


	@SerializedName("start_fee_type")
	public StartFeeType startFeeType = StartFeeType.NORMAL;

	@SerializedName("distance_fee_type")
	public DistanceFeeType distanceFeeType = DistanceFeeType.OFF;

	@Deprecated
	@SerializedName("bytime")
	public boolean byTime = false;

	@SerializedName("time_fee_type")
	public TimeFeeType timeFeeType = TimeFeeType.OFF;


	@SerializedName("onlyStartFee")
	public boolean onlyStartFee = false;


	@SerializedName("fee")
	public BigDecimal fee = new BigDecimal(0.0);

	@SerializedName("byTimeCustomFee")
	public BigDecimal byTimeCustomFee = new BigDecimal(0.0);

	@SerializedName("byDistanceCustom")
	public BigDecimal byDistanceCustom = new BigDecimal(0.0);

	/**
	 * The JSON key is custoStartFee, so the text in the annotation decides what Gson reads and
	 * writes, not the field name.
	 */
	@SerializedName("custoStartFee")
	public BigDecimal customStartFee = new BigDecimal(0.0);


	@SerializedName("custoTimeFee")
	public BigDecimal customTimeFee = new BigDecimal(0.0);

	
}
