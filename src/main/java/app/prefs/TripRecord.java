/*
 * Holds the fields of one trip. Every field is a string except the count and the metric flag. A
 * record is filled either field by field through setters or all at once by the long constructor.
 * No setter checks or converts its value. getNote stores and returns "-" when no note was set, and
 * getCount returns the int count as decimal text.
 */
package app.prefs;

public class TripRecord {
		
	private String userId ;
	private String endTime ;
	private String startTime ;
	private String endAddress ;
	private String startAddress ;
	private String route ;
	private String date ;
	private String distance ;
	private String endGps ;
	private String startGps ;
	private String startOdo ;
	private String endOdo ;
	private String title;
	private String fare;
	private String driver;
	private String deviceId;
	private String vehicleId;
	private String duration;
	private String mpg;
	private String co2 ;
	private String workType;
	private String tripType;
	private String fuelPrice;
	private String token;
	private String note;
	/**
	 * Reachable only through setCount, because the long constructor does not set it, so it stays 0
	 * there.
	 */
	private int count;
	private boolean metric;
	 /**
	  * Phone and plate are set only through their setters, because the long constructor leaves
	  * both null.
	  */
	 private String phone;
	 private String plate;

	
	public String getPlate() {
		return distance;
	}

	public String getDuration() {
		return duration;
	}

	public String getFuelPrice() {
		return fuelPrice;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public void setStartTime(String route) {
		this.startTime = route;
	}
	
	public void setNote(String route) {
		this.note= route;
	}
	public void setEndGps(String route) {
		this.endGps = route;
	}
	
	public void setEndOdo(String route) {
		this.endOdo = route;
	}
	
	
	

	public void setFare(String route) {
		this.fare= route;
	}

	public void setStartOdo(String route) {
		this.startOdo= route;
	}


	public void setEndAddress(String route) {
		this.endAddress= route;
	}

	

	public void setCount(int cnt) {
		this.count= cnt;
	}

	public void setCo2(String co2) {
		this.co2= co2;
	}
	
	
	public void setMetric(boolean metric1) {
		this.metric = metric1;
	}

	public void setVehicleId(String vid) {
		this.vehicleId= vid;
	}

	public void setTripType(String vid) {
		this.tripType= vid;
	}
	
	public void setPhone(String vid) {
		this.phone= vid;
	}
	
	public void setPlate(String vid) {
		this.plate= vid;
	}
	
	public void setToken(String vid) {
		this.token= vid;
	}
	
	public void setDriver(String route) {
		this.driver = route;
	}

	
	public void setWorkType(String route) {
		this.workType = route;
	}

	public void setTitle(String route) {
		this.title = route;
	}

	public void setDeviceId(String route) {
		this.deviceId = route;
	}


	public String getDate() {
		return date;
	}

	public void setMpg(String route) {
		this.mpg= route;
	}
	
	
	public void setStartAddress(String route) {
		this.startAddress= route;
	}
	public void setStartGps(String route) {
		this.startGps= route;
	}
	
	public String getUserId() {
		return userId;
	}

	
	public void setEndTime(String route) {
		this.endTime= route;
	}
	
	public String getRoute() {
		return route;
	}

	public void setDistance(String route) {
		this.distance = route;
	}

	public String getStartTime() {
		return startTime;
	}
	
	public void setDuration(String route) {
		this.duration = route;
	}

	/**
	 * A lazy default: the null note is replaced in the field itself, so later reads also see "-"
	 * without any setter being called.
	 */
	public String getNote() {
		if (this.note==null){
			this.note="-";
		}
		return note;
	}
	

	public void setFuelPrice(String route) {
		this.fuelPrice = route;
	}


	public String getEndGps() {
		return endGps;
	}
	
	public String getEndOdo() {
		return endOdo;
	}
	
	

	public String getFare() {
		return fare;
	}
	

	public String getVehicleId() {
		return vehicleId;
	}
	
	public String getCo2() {
		return co2;
	}

	

	public String getStartOdo() {
		return startOdo;
	}

	public String getEndAddress() {
		return endAddress;
	}

	public String getStartAddress() {
		return startAddress;
	}

	/**
	 * Gives "3" for a count of 3, and "0" when setCount was never called.
	 */
	public String getCount() {
		return String.valueOf(count);
	}

	public boolean isMetric() {
		return metric;
	}


	public String getTripType() {
		return tripType;
	}
	

	public String getToken() {
		return token;
	}
	

	public String getDriver() {
		return driver;
	}



	public String getWorkType() {
		return workType;
	}

	

	public String getTitle() {
		return title;
	}


	public String getDeviceId() {
		return deviceId;
	}

	
	public String getMpg() {
		return mpg;
	}
	


	public String getStartGps() {
		return startGps;
	}
	
	
	public String getPhone() {
		return phone;
	}
	
	/**
	 * Returns the value stored by setPlate.
	 */
	public String getPlate2() {
		return plate;
	}
	
	

	public String getEndTime() {
		return endTime;
	}
	
	/**
	 * Leaves every field at its Java default (strings null, count 0, metric false) for callers to
	 * fill through setters.
	 */
	public TripRecord(){
		
	}
	
	/**
	 * The parameter order does not follow the field order. Start time comes before end time, but
	 * end address comes before start address, so callers have to match these positions exactly.
	 * metric is a boxed Boolean that is unboxed on assignment, so passing null throws
	 * NullPointerException.
	 */
	public TripRecord(	String userId,
			String startTimeIn,
			String endTimeIn,
			String endAddr,
			String startAddr,
			String route,
			String date ,
			String distance ,			
			String endGps ,
			String startGps ,
			String startOdo ,
			String endOdo ,
			String title,
			String fare,
			String driver ,
			String deviceId , String vehicleId , String duration , String mpg,
			String co2,String workType,String tripType,String fuelPrice,
			String token,String note,
			Boolean metric){
		
		
		
		this.userId = userId;
		this.endTime= endTimeIn;
		this.startTime= startTimeIn;
		this.endAddress = endAddr;
		this.startAddress = startAddr;
		this.route = route;
		this.date = date;
		this.distance = distance;
		this.endGps = endGps;
		this.startGps = startGps;
		this.startOdo = startOdo;
		this.endOdo = endOdo;
		this.title= title;
		this.fare = fare;
		this.driver = driver;
		this.deviceId=deviceId;
		this.vehicleId= vehicleId;
		this.duration = duration;
		this.mpg =mpg;
		this.co2 = co2;
		this.workType= workType;
		this.tripType=tripType;
		this.fuelPrice=fuelPrice;
		this.token=token;
		this.note = note;
		this.metric= metric;
		
	}	

}
