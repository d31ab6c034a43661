package app.fare;

import app.util.AppUtils2;

import java.io.Serializable;
import java.util.ArrayList;

import w6.c_2;

/**
 * Mutable receipt state. String fields start empty rather than null, except paymentDesc, which
 * stays null until assigned.
 */
public class TaxiReceipt implements Serializable {
	
	
	

	@c_2("totalDistance")
    private double totalDistance = 0d;
	
	
	

	@c_2("T1_totalDistance")
	private double t1TotalDistance = 0d;
	@c_2("T2_totalDistance")
	private double t2TotalDistance = 0d;
	@c_2("T3_totalDistance")
	private double t3TotalDistance = 0d;
	@c_2("T4_totalDistance")
	private double t4TotalDistance = 0d;
	
	/**
	 * Slow-drive minutes are fractional (double), while waiting and drive minutes are whole ints.
	 */
	@c_2("TotalSlowDriveMinutes")
	private double totalSlowDriveMinutes = 0d;
	
	@c_2("ToltalWaitingMinutes")
	private int totalWaitingMinutes = 0;
	
	@c_2("TotalWaitingPrice")
	private double totalWaitingPrice = 0d;
	
	@c_2("TotalMinutePrice")
	private double totalMinutePrice = 0d;
	
	@c_2("driveMinutes")
	private int driveMinutes = 0;
	
	
	
	/**
	 * Public, so direct assignment skips the rounding done by setTotalPriceRounded.
	 */
	@c_2("TotalPrice")
	public double totalPrice = 0.00d;

	@c_2("StartFee")
	private double startFee = 0d;

	@c_2("AirportMode")
	private boolean airportMode = false;

	

	

	@c_2("MinuteMode")
	private boolean minuteMode = false;

	

	/**
	 * The reference is final; the list only grows through addCorrection.
	 */
	@c_2("Correction")
	private final ArrayList<FeeEntry> corrections = new ArrayList<FeeEntry>();

	@c_2("start_date")
	private String startDate = "" ;

	@c_2("end_date")
	private String endDate = "" ;

	@c_2("receipe_no")
	private String receiptNo = "" ;

	@c_2("deviceId")
	private String deviceId = "" ;

	@c_2("driverId")
	public String driverId = "" ;

	@c_2("taxiid")
	private String taxiId = "" ;
	
	@c_2("startAddress")
	 private String startAddress = "";
	
	@c_2("endAddress")
	private String endAddress = "";
	
	@c_2("fixedprice")
	 private boolean fixedPrice = false;
	
	@c_2("line1")
	private String line1 = "";
	
	@c_2("line2")
	private String line2 = "";
	
	@c_2("line3")
	private String line3 = "";
	
	@c_2("line4")
	private String line4 = "";
	
	@c_2("line5")
	private String line5 = "";
	
	@c_2("line6")
	private String line6 = "";
	
	@c_2("extra1")
	public String extra1 = "";
	
	@c_2("extra2")
	public String extra2 = "";
	
	@c_2("extra3")
	public String extra3 = "";
	
	@c_2("extra4")
	public String extra4 = "";
	
	@c_2("extra5")
	public String extra5 = "";
	
	@c_2("extra6")
	public String extra6 = "";
	
	@c_2("extra7")
	public String extra7 = "";
	
	@c_2("extra8")
	public String extra8 = "";
	
	@c_2("tipline")
	public String tipLine = "";


	@c_2("dicountline")
	public String discountLine = "";

	@c_2("airportsrt")
	public String airportRoute = "";

	@c_2("E1Mode")
	public boolean e1Mode = false;

	@c_2("E2Mode")
	public boolean e2Mode = false;

	@c_2("E3Mode")
	public boolean e3Mode = false;

	@c_2("E4Mode")
	public boolean e4Mode = false;

	@c_2("E5Mode")
	public boolean e5Mode = false;

	@c_2("E6Mode")
	public boolean e6Mode = false;

	@c_2("E7Mode")
	public boolean e7Mode = false;

	@c_2("E8Mode")
	public boolean e8Mode = false;

	@c_2("ZEROFEE")
	public boolean zeroFee = false;


	@c_2("customDistanceFee")
	public double customDistanceFee = 0;

	@c_2("custumDistanceFeeEnabled")
	public boolean customDistanceFeeEnabled = false;


	@c_2("payment_status")
	private String paymentStatus = "";

	@c_2("sumupstate")
	private String sumupState = "";

	@c_2("merchant_code")
	public String merchantCode = "";

	@c_2("payment_code")
	public String paymentCode = "";


	@c_2("sumup_smp-tx-code")
	public String sumupSmpTxCode = "";

	@c_2("sumup_foreign-tx-id")
	public String sumupForeignTxId = "";

	@c_2("PaymentDesc")
	public String paymentDesc;

	@c_2("comppany")
	public String company = "" ;

	@c_2("currency")
	public String currency = "";

	@c_2("vatfromprice")
	public double vatFromPrice = 0;

	@c_2("vat")
	public double vat = 0;

	@c_2("customTimeFeeEnabled")
	public boolean customTimeFeeEnabled = false;

	@c_2("customTimeFee")
	public double customTimeFee = 0d;

	@c_2("tip")
	public double tip = 0;

	@c_2("discount")
	public double discount = 0;

	@c_2("totalPriceIncludeAll")
	public double totalPriceIncludeAll = 0;

	@c_2("totalDistacePrice")
	public double totalDistancePrice = 0;

	@c_2("totalTimePrice")
	public double totalTimePrice = 0;

	@c_2("distanceDiscount")
	public double distanceDiscount = 0;

	@c_2("distanceDiscountText")
	public String distanceDiscountText = "";

	@c_2("extrainfo")
	public String extraInfo = "";

	@c_2("DepLocGPSy")
	public String depLocGpsY = "";

	@c_2("DepLocGPSx")
	public String depLocGpsX = "";

	@c_2("ArrLocGPSy")
	public String arrLocGpsY = "";

	@c_2("ArrLocGPSx")
	public String arrLocGpsX = "";
	

	
	
	
	
	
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
	 * Every field keeps its declared initializer; nothing is computed at construction.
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




	


	public void setStartFee(double startFee) {
		new StringBuilder().append("SET STARTFEE:").append(startFee);

		this.startFee = startFee;

	}



	/**
	 * Argument order matters: smpCode goes to sumupSmpTxCode, smptxId to sumupForeignTxId. All
	 * three are Strings, so a swap still compiles.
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
	 * Accumulates: repeated calls keep adding, and a negative value subtracts. Nothing here keeps
	 * totalDistance equal to the sum of the four tiers.
	 */
	public void addT1TotalDistance(double value) {
		
		t1TotalDistance = t1TotalDistance + value;
		
		
	}




	/**
	 * Same running accumulation as addT1TotalDistance.
	 */
	public void addT2TotalDistance(double value) {
		t2TotalDistance = t2TotalDistance + value;		
		
	}




	/**
	 * Same running accumulation as addT1TotalDistance.
	 */
	public void addT3TotalDistance(double value) {
		t3TotalDistance = t3TotalDistance + value;
		
	}




	/**
	 * Same running accumulation as addT1TotalDistance.
	 */
	public void addT4TotalDistance(double value) {
		t4TotalDistance = t4TotalDistance+ value;
		
	}




	public void setTipLine(String value) {
		 tipLine = value;
		
	}




	




	



	/**
	 * Passes the value through AppUtils2.round with 2 places, unlike setTotalDistance, which
	 * stores it as given.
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
	 * Argument order is distance then time; both are doubles, so a swap compiles silently.
	 */
	public void setTotalDistancePriceAndTime(double distanceprice, double timeprice) {
		this.totalTimePrice = timeprice;
		this.totalDistancePrice = distanceprice;
		
	}




	public double getTotalPrice() {
		return totalPrice;
	}

	public  void setTotalPriceRounded(double price){

		this.totalPrice = AppUtils2.round(price ,2 );

	}

	




	/**
	 * Returns the same field as getDriveMinutes.
	 */
	public int getDriveMinutesInt() {
		return driveMinutes;
		
	}




	/**
	 * Stores the value unrounded; see setTotalDistanceRounded.
	 */
	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
		
	}




	public void setDriveMinutes(int minutes) {
		this.driveMinutes = minutes;
		
	}




	/**
	 * Appends in call order; ArrayList keeps duplicates and accepts null.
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
	 * Four String parameters in the order device, driver, taxi, company; swapped arguments compile
	 * silently.
	 */
	public void setDriverInfo(String deviceId, String driverId,String taxiId,String company) {
		this.deviceId = deviceId;
		this.driverId = driverId;
		this.taxiId = taxiId;
		this.company = company;
		
	}




	/**
	 * airportMode and minuteMode are independent flags; this class does not stop both being true.
	 */
	public void setAirportMode(boolean b) {
		this.airportMode = b;

	}
}
