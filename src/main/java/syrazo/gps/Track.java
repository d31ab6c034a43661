/*
 * A parcelable recorded route made of a name, a date, a duration, a distance and a list of
 * Location points. writeToParcel and the private parcel constructor must handle the fields in the
 * same order: a two-string array, an int, a double, then the typed point list. averageSpeed is not
 * written to the parcel; it is recomputed on read.
 */
package syrazo.gps;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Track implements Parcelable
{
	private final String name;
	
	private final String date;
	
	private final int durationSeconds;
	
	private final double distance;
	
	private final double averageSpeed;
	
	private final ArrayList<Location> points;
	
	
	
	@Override
	public String toString()
	{
		return String.format("Name: %s%nDate: %s",name,date);
	}
	
	public static final Creator<Track> CREATOR = new Creator<Track>() {
		@Override
		public Track createFromParcel(Parcel source)
		{
			return new Track(source);
		}
		
		@Override
		public Track[] newArray(int size)
		{
			return new Track[size];
		}
	};
	
	
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		String[] data = new String[] {name, date};
		dest.writeStringArray(data);
		dest.writeInt(durationSeconds);
		dest.writeDouble(distance);
		dest.writeTypedList(this.points);
		
	}
	
	private Track(Parcel in) {
		String[] data = new String[2];
		in.readStringArray(data);
		
		this.name = data[0];
		this.date = data[1];
		
		this.durationSeconds = in.readInt();
		this.distance = in.readDouble();
		
		
		this.points = new ArrayList<>();
		in.readTypedList(points,Location.CREATOR);
		
		// This is distance per hour of duration: 30 over 1800 seconds gives 30 / 0.5 = 60. A zero
		// duration divides by 0.0, which gives Infinity, or NaN when the distance is also zero.
		this.averageSpeed = (this.distance / (this.durationSeconds/3600.0));
	}
}
