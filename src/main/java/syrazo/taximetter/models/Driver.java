/*
 * Holds one driver's map position, heading, identity, contact details, state, a string-to-string
 * timestamp map and a few more string fields, with @SerializedName tying each public field to the
 * JSON key of the same name. Instances come from the empty constructor, which lets a deserializer
 * fill the fields afterwards, or from the full constructor. updateDriver later overwrites all
 * fields except driverId and device in one call. The fields are public, so getters and direct
 * access see the same values.
 */
package syrazo.taximetter.models;

import androidx.annotation.NonNull;

import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class Driver {

    @SerializedName("lat")
    public double lat;

    @SerializedName("lng")
    public double lng;

    @SerializedName("driverId")
    public String driverId;

    @SerializedName("angle")
    public float angle;
    @SerializedName("name")
    public String name;

    @SerializedName("phone")
    public String phone;
    @SerializedName("state")
    public String state;

    /**
     * Stored as given by the constructor or by updateDriver, so getTimestamp returns that same
     * map, and changes made through it show up here.
     */
    @SerializedName("timestamp")
    public Map<String, String> timestamp;

    @SerializedName("idt")
    public String idt;

    @SerializedName("fl")
    public String fl;

    @SerializedName("pricetag")
    public String pricetag;

    @SerializedName("device")
    public String device;

    public Driver() {
    }

    /**
     * Argument order differs from field order: device comes before fl and pricetag, so adjacent
     * String arguments can be swapped without any compile error.
     */
    public Driver(double lat, double lng, String driverId, float angle,String name, String phone,String state,Map<String, String> timestamp,String idt,String device,String fl,String pricetag) {
        this.lat = lat;
        this.lng = lng;
        this.driverId = driverId;
        this.angle = angle;
        this.name = name;
        this.phone = phone;
        this.state = state;
        this.timestamp = timestamp;
        this.idt = idt;
        this.device = device;
        this.fl = fl;
        this.pricetag = pricetag;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getIdt() {
        return idt;
    }

    @NonNull
    @Override
    public String toString() {
        // Only lat, lng and driverId appear in the text; the other fields are left out.
        return "Driver{" +
                "lat=" + lat +
                ", lng=" + lng +
                ", driverId='" + driverId + '\'' +
                '}';
    }

    /**
     * driverId and device are not touched, so the object keeps its identity while position and
     * status are refreshed; rec is written to both phone and name.
     */
    public void updateDriver(double lat, double lng, float angle,String rec, String from, String state,Map<String, String> timestamp,String idt,String fl,String pricetag) {
        this.lat = lat;
        this.lng = lng;
        this.angle = angle;
        this.phone = rec;
        this.name = rec;
        this.state = state;
        this.timestamp = timestamp;
        this.idt = idt;
        this.fl = fl;
        this.pricetag = pricetag;
    }

    public String getFl() {
        return fl;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getTimestamp() {
        return timestamp;
    }

    public String getState() {
        return state;
    }
}
