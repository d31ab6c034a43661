/*
 * Record of one taxi trip, mapped to JSON keys through Gson SerializedName annotations. It holds
 * distances (a total plus four running T1 to T4 sums), minutes, prices, start and end data, free
 * receipt lines, extra flags, payment ids and GPS strings. Callers fill it while the trip runs,
 * using setters, add methods and the many public fields. Only setTotalDistanceRounded and
 * setTotalPriceRounded round their input, to two decimals via AppUtils2; every other setter stores
 * its value as given. There is no validation or synchronization.
 */
package app.fare;

import app.util.AppUtils2;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class TaxiReceipt implements Serializable {
	
	
	

	/**
	 * Rounded only when it is set through setTotalDistanceRounded; setTotalDistance stores the raw
	 * value.
	 */
	@SerializedName("totalDistance")
    private double totalDistance = 0d;
	
	
	

	/**
	 * Running sums that grow through addT1TotalDistance to addT4TotalDistance. Nothing in this
	 * class resets them, so each starts at zero only on a new receipt.
	 */
	@SerializedName("T1_totalDistance")
	private double t1TotalDistance = 0d;
	@SerializedName("T2_totalDistance")
	private double t2TotalDistance = 0d;
	@SerializedName("T3_totalDistance")
	private double t3TotalDistance = 0d;
	@SerializedName("T4_totalDistance")
	private double t4TotalDistance = 0d;
	
	@SerializedName("TotalSlowDriveMinutes")
	private double totalSlowDriveMinutes = 0d;
	
	/**
	 * Gson reads and writes the key as spelled here, ToltalWaitingMinutes, whatever the field is
	 * called.
	 */
	@SerializedName("ToltalWaitingMinutes")
	private int totalWaitingMinutes = 0;
	
	@SerializedName("TotalWaitingPrice")
	private double totalWaitingPrice = 0d;
	
	@SerializedName("TotalMinutePrice")
	private double totalMinutePrice = 0d;
	
	@SerializedName("driveMinutes")
	private int driveMinutes = 0;
	
	
	
	/**
	 * The field is public, so it can be assigned directly, which skips the rounding that
	 * setTotalPriceRounded applies.
	 */
	@SerializedName("TotalPrice")
	public double totalPrice = 0.00d;

	@SerializedName("StartFee")
	private double startFee = 0d;

	@SerializedName("AirportMode")
	private boolean airportMode = false;

	

	

	@SerializedName("MinuteMode")
	private boolean minuteMode = false;

	

	/**
	 * The list is final and kept by reference. addCorrection appends entries in call order and
	 * keeps duplicates, and the class has no getter for the list.
	 */
	@SerializedName("Correction")
	private final ArrayList<FeeEntry> corrections = new ArrayList<FeeEntry>();

	/**
	 * Dates are plain strings, stored as given and empty until set.
	 */
	@SerializedName("start_date")
	private String startDate = "" ;

	@SerializedName("end_date")
	private String endDate = "" ;

	@SerializedName("receipe_no")
	private String receiptNo = "" ;

	@SerializedName("deviceId")
	private String deviceId = "" ;

	@SerializedName("driverId")
	public String driverId = "" ;

	@SerializedName("taxiid")
	private String taxiId = "" ;
	
	@SerializedName("startAddress")
	 private String startAddress = "";
	
	@SerializedName("endAddress")
	private String endAddress = "";
	
	@SerializedName("fixedprice")
	 private boolean fixedPrice = false;
	
	/**
	 * line1 to line6 are free text lines reached through setters and getters, while extra1 to
	 * extra8 below are public and assigned directly.
	 */
	@SerializedName("line1")
	private String line1 = "";
	
	@SerializedName("line2")
	private String line2 = "";
	
	@SerializedName("line3")
	private String line3 = "";
	
	@SerializedName("line4")
	private String line4 = "";
	
	@SerializedName("line5")
	private String line5 = "";
	
	@SerializedName("line6")
	private String line6 = "";
	
	@SerializedName("extra1")
	public String extra1 = "";
	
	@SerializedName("extra2")
	public String extra2 = "";
	
	@SerializedName("extra3")
	public String extra3 = "";
	
	@SerializedName("extra4")
	public String extra4 = "";
	
	@SerializedName("extra5")
	public String extra5 = "";
	
	@SerializedName("extra6")
	public String extra6 = "";
	
	@SerializedName("extra7")
	public String extra7 = "";
	
	@SerializedName("extra8")
	public String extra8 = "";
	
	@SerializedName("tipline")
	public String tipLine = "";


	@SerializedName("dicountline")
	public String discountLine = "";

	@SerializedName("airportsrt")
	public String airportRoute = "";

	/**
	 * E1Mode to E8Mode are public flags that nothing in this class reads or sets.
	 */
	@SerializedName("E1Mode")
	public boolean e1Mode = false;

	@SerializedName("E2Mode")
	public boolean e2Mode = false;

	@SerializedName("E3Mode")
	public boolean e3Mode = false;

	@SerializedName("E4Mode")
	public boolean e4Mode = false;

	@SerializedName("E5Mode")
	public boolean e5Mode = false;

	@SerializedName("E6Mode")
	public boolean e6Mode = false;

	@SerializedName("E7Mode")
	public boolean e7Mode = false;

	@SerializedName("E8Mode")
	public boolean e8Mode = false;

	@SerializedName("ZEROFEE")
	public boolean zeroFee = false;


	/**
	 * Kept next to its enabled flag, but the class does not tie the two together; callers decide
	 * whether the amount applies.
	 */
	@SerializedName("customDistanceFee")
	public double customDistanceFee = 0;

	@SerializedName("custumDistanceFeeEnabled")
	public boolean customDistanceFeeEnabled = false;


	/**
	 * Written only through setPaymentStatus, and this class has no getter for it.
	 */
	@SerializedName("payment_status")
	private String paymentStatus = "";

	@SerializedName("sumupstate")
	private String sumupState = "";

	@SerializedName("merchant_code")
	public String merchantCode = "";

	@SerializedName("payment_code")
	public String paymentCode = "";


	/**
	 * Set together with the foreign transaction id and merchantCode by setPaymentIds. The hyphens
	 * in the key are just part of the JSON name.
	 */
	@SerializedName("sumup_smp-tx-code")
	public String sumupSmpTxCode = "";

	@SerializedName("sumup_foreign-tx-id")
	public String sumupForeignTxId = "";

	/**
	 * Unlike the other strings, this field has no initializer, so it starts null.
	 */
	@SerializedName("PaymentDesc")
	public String paymentDesc;

	@SerializedName("comppany")
	public String company = "" ;

	@SerializedName("currency")
	public String currency = "";

	@SerializedName("vatfromprice")
	public double vatFromPrice = 0;

	@SerializedName("vat")
	public double vat = 0;

	@SerializedName("customTimeFeeEnabled")
	public boolean customTimeFeeEnabled = false;

	@SerializedName("customTimeFee")
	public double customTimeFee = 0d;

	@SerializedName("tip")
	public double tip = 0;

	@SerializedName("discount")
	public double discount = 0;

	@SerializedName("totalPriceIncludeAll")
	public double totalPriceIncludeAll = 0;

	@SerializedName("totalDistacePrice")
	public double totalDistancePrice = 0;

	@SerializedName("totalTimePrice")
	public double totalTimePrice = 0;

	@SerializedName("distanceDiscount")
	public double distanceDiscount = 0;

	@SerializedName("distanceDiscountText")
	public String distanceDiscountText = "";

	@SerializedName("extrainfo")
	public String extraInfo = "";

	/**
	 * Coordinates are kept as strings, empty until a caller assigns them.
	 */
	@SerializedName("DepLocGPSy")
	public String depLocGpsY = "";

	@SerializedName("DepLocGPSx")
	public String depLocGpsX = "";

	@SerializedName("ArrLocGPSy")
	public String arrLocGpsY = "";

	@SerializedName("ArrLocGPSx")
	public String arrLocGpsX = "";
	

	
	
	
	
	
    /**
     * Stores the string as given; null is accepted and replaces the empty default.
     */
    public void setEndAddress(String stringByEvaluatingJavaScriptFromString) {
    	this.endAddress = stringByEvaluatingJavaScriptFromString;

		
	}
	
	

    public void setEndDate(String endDate){
    	this.endDate = endDate;
    }
    
	
	

	public void setFixedPrice(boolean fixedprice) {
		this.fixedPrice = fixedprice;
	}
	

		public void setLine6(String value) {
			this.line6 = value;
	
	    
	}





	public void setLine1(String value) {
		this.line1 = value;
		
	}




	public void setLine2(String value) {
		this.line2 = value;
		
	}




	public void setAirportRoute(String value) {
		airportRoute = value;

	}




	public void setLine3(String value) {
		this.line3 = value;
		
	}




	public void setLine5(String value) {
		this.line5 = value;
		
	}




	public void setLine4(String value) {
		this.line4 = value;
		
	}




	/**
	 * All starting state comes from the field initializers: zeros, false flags, empty strings, and
	 * an empty corrections list.
	 */
	public TaxiReceipt() {
	}
	
	

	public boolean isAirportMode() {
		return airportMode;
	}





	public void setMinuteMode(boolean b) {
		this.minuteMode = b;
		
	}




	public void setPaymentStatus(String paymentStatus) {
		this.paymentStatus = paymentStatus;

	}




	public void setReceiptNo(String receiptNo) {
		this.receiptNo = receiptNo;

	}




	
	
	public String getEndAddress(){
		return endAddress;
	}
	
public String getEndDate(){
	
	
	return endDate;
	}
	
	
	public boolean isFixedPrice(){
		 return fixedPrice;
	}
	
	

	 public String  getLine6(){
   	    return line6;	
   }

	
	
	public String  getLine1(){
	       return line1;	
	   }

	 public String  getLine2(){
	       return line2;	
	   }

	 public String  getLine3(){
	       return line3;	
	   }

	 public String  getLine5(){
	       return line5;	
	   }

	 public String  getLine4(){
	       return line4;	
	   }


	


	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;

	}




	public void setStartDate(String startDate) {
		this.startDate = startDate;

	}




	
	
	
	public boolean isMinuteMode(){
		return minuteMode;
	}
	
	public String getReceiptNo(){
		return receiptNo;
	}

	

	public String getStartAddress(){
		return startAddress;
	}
	
	
	public String getStartDate(){
		return startDate;
	}
	

	public double getStartFee() {
		return startFee;
	}




	


	/**
	 * Stores the fee unrounded, unlike the two Rounded setters.
	 */
	public void setStartFee(double startFee) {
		new StringBuilder().append("SET STARTFEE:").append(startFee);

		this.startFee = startFee;

	}



	/**
	 * Argument order matters: smpCode goes to sumupSmpTxCode, smptxId goes to sumupForeignTxId,
	 * and merchantCode goes to merchantCode.
	 */
	public  void setPaymentIds(String smpCode,String smptxId, String merchantCode){
		this.sumupSmpTxCode = smpCode;
		this.sumupForeignTxId = smptxId;
		this.merchantCode = merchantCode;
	}


	public  void setSumupState(String state){

		this.sumupState = state;

	}

    

	public String getTipLine() {
		return tipLine ;
	}




	/**
	 * Adds to the running T1 sum with no bound or sign check. For example, calls with 1.5 and then
	 * 2.0 leave 3.5.
	 */
	public void addT1TotalDistance(double value) {
		
		t1TotalDistance = t1TotalDistance + value;
		
		
	}




	public void addT2TotalDistance(double value) {
		t2TotalDistance = t2TotalDistance + value;		
		
	}




	public void addT3TotalDistance(double value) {
		t3TotalDistance = t3TotalDistance + value;
		
	}




	public void addT4TotalDistance(double value) {
		t4TotalDistance = t4TotalDistance+ value;
		
	}




	public void setTipLine(String value) {
		 tipLine = value;
		
	}




	




	



	/**
	 * Passes the value and 2 to AppUtils2.round and stores the result, replacing any earlier total
	 * rather than adding to it.
	 */
	public void setTotalDistanceRounded(double value) {
		
		
		
		totalDistance = AppUtils2.round(value, 2);
		

		
	}

	

	public double getTotalDistance() {
		return  totalDistance;
	}




	public double getTotalMinutePrice() {
		return totalMinutePrice;
	}




	public int getDriveMinutes() {
		return driveMinutes;
	}




	/**
	 * The first argument goes to totalDistancePrice and the second to totalTimePrice.
	 */
	public void setTotalDistancePriceAndTime(double distanceprice, double timeprice) {
		this.totalTimePrice = timeprice;
		this.totalDistancePrice = distanceprice;
		
	}




	public double getTotalPrice() {
		return totalPrice;
	}

	public  void setTotalPriceRounded(double price){

		// Rounds to two decimals through AppUtils2, so later reads of totalPrice see the rounded
		// figure unless the public field is overwritten.
		this.totalPrice = AppUtils2.round(price ,2 );

	}

	




	/**
	 * Returns the same int as getDriveMinutes.
	 */
	public int getDriveMinutesInt() {
		return driveMinutes;
		
	}




	/**
	 * Stores the raw value; a later call to setTotalDistanceRounded overwrites it.
	 */
	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
		
	}




	public void setDriveMinutes(int minutes) {
		this.driveMinutes = minutes;
		
	}




	/**
	 * Appends without checking for null or duplicates; the entry is kept by reference.
	 */
	public void addCorrection(FeeEntry feeEntry) {
		corrections.add(feeEntry);
		
	}




	public int getTotalWaitingMinutes() {
		return totalWaitingMinutes;
	}




	public void setTotalWaitingMinutes(int totalWaitingMinutes) {
		this.totalWaitingMinutes = totalWaitingMinutes;
		
	}




	/**
	 * Sets device, driver, taxi and company together in this argument order; driverId and company
	 * are also public fields.
	 */
	public void setDriverInfo(String deviceId, String driverId,String taxiId,String company) {
		this.deviceId = deviceId;
		this.driverId = driverId;
		this.taxiId = taxiId;
		this.company = company;
		
	}




	public void setAirportMode(boolean b) {
		this.airportMode = b;

	}
}
