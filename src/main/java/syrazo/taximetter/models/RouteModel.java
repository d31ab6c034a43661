/*
 * Carries a heading and a latitude/longitude pair as an Android Parcelable, so it can be written
 * to a Parcel and rebuilt from one. The class has no accessors, so the fields are filled only when
 * a Parcel is read.
 */
package syrazo.taximetter.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteModel implements Parcelable {
    private float angle;

    private double longitude;

    private double latitude;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (angle, latitude, longitude) must match the reads in the Parcel
        // constructor, or the values come back in the wrong fields.
        dest.writeFloat(angle);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    private RouteModel(Parcel in) {
        angle = in.readFloat();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }
    public RouteModel() {

    }
    /**
     * The Parcelable framework looks up this static field to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<RouteModel> CREATOR = new Parcelable.Creator<RouteModel>() {

        @Override
        public RouteModel createFromParcel(Parcel source) {
            return new RouteModel(source);
        }

        @Override
        public RouteModel[] newArray(int size) {
            return new RouteModel[size];
        }
    };


}
