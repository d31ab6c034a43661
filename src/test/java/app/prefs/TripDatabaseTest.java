/*
 * Saves a trip and a work record through the TripDatabase singleton and reads each one back,
 * pinning which stored value each getter returns. The trip is found by matching getCount to the
 * row id from saveTrip, and the work record by matching getId to the id from saveWorkData.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.shift.ShiftRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripDatabaseTest {

    @Test
    public void savedTripReadsBackWithValuesInTheirPlaces() {
        TripDatabase db = TripDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Argument order as SaveDriveTask passes it: stage data before the json data.
        long id = db.saveTrip("08:15", 12.5, 900, 0.0, "12.5", "00:15", "23.40", "Airport run", "NO",
                "1000", "1012", "0", "Main St 1", "Airport 2", "[route]", "2024-05-03 08:15",
                "2024-05-03 08:30", "900", "60.17,24.94", "60.31,24.96", "[{\"stage\":1}]", "[]",
                "{\"receipt\":\"N1\"}", "mia", "TAXI", false);

        TripRecord r = null;
        for (TripRecord t : db.getTrips("0", "0", true, "")) {
            // getCount carries the row id as text, so the id is compared as a string, and the loop
            // keeps the last match.
            if (t.getCount().equals(String.valueOf(id))) r = t;
        }
        assertNotNull(r);
        // Each assert pairs a getter with the saveTrip argument it returns, whatever the getter's
        // name; getUserId, for example, yields the sixteenth argument.
        assertEquals("2024-05-03 08:15", r.getUserId());
        // A distance of 12.5 reads back with km added, so the unit is appended somewhere between
        // save and read.
        assertEquals("12.5km", r.getStartTime());
        assertEquals("00:15", r.getEndTime());
        assertEquals("23.40", r.getEndAddress());
        assertEquals("Airport run", r.getRoute());
        assertEquals("NO", r.getEndGps());
        assertEquals("1000", r.getStartGps());
        assertEquals("1012", r.getStartOdo());
        assertEquals("Main St 1", r.getTitle());
        assertEquals("Airport 2", r.getFare());
        assertEquals("[route]", r.getDriver());
        assertEquals("2024-05-03 08:30", r.getVehicleId());
        assertEquals("900", r.getDuration());
        assertEquals("60.17,24.94", r.getMpg());
        assertEquals("60.31,24.96", r.getCo2());
        assertEquals("[{\"stage\":1}]", r.getWorkType());
        assertEquals("[]", r.getTripType());
        assertEquals("TAXI", r.getFuelPrice());
        assertEquals("{\"receipt\":\"N1\"}", r.getToken());
        assertEquals("mia", r.getNote());
    }

    @Test
    public void savedWorkRecordKeepsItsShiftFields() {
        TripDatabase db = TripDatabase.getInstance(RuntimeEnvironment.getApplication());
        String statics = "{\"incash\":12.5,\"breksec\":1800}";
        // The record is built with id 0, and the lookup below goes by the id saveWorkData returns.
        ShiftRecord saved = new ShiftRecord(0, "W-17", "03.05.2024 04:30", "2024-05-03 08:00",
                "2024-05-03 08:00", "2024-05-03 16:30", "Day shift", "", 0.0f, 8.5f, "North",
                "shift-driver", 1000, 1180, "half", "a1b2c3d4e5", statics);
        long id = db.saveWorkData(saved);

        ShiftRecord r = null;
        // Reads the records listed for false and this driver name, then keeps the one whose id
        // matches.
        for (ShiftRecord s : db.getWorkData(false, "shift-driver")) {
            if (s.getId() == id) r = s;
        }
        assertNotNull(r);
        assertEquals("W-17", r.getWorkid());
        assertEquals("03.05.2024 04:30", r.getCreated_at());
        assertEquals("2024-05-03 08:00", r.getDate());
        assertEquals("2024-05-03 08:00", r.getStartTime());
        assertEquals("2024-05-03 16:30", r.getEndTime());
        assertEquals("Day shift", r.getDesc());
        // An empty overwork string survives the round trip and does not turn into null.
        assertEquals("", r.getOverwork());
        assertEquals(8.5f, r.getHours(), 0.0001f);
        assertEquals("North", r.getCostplace());
        assertEquals("shift-driver", r.getDriver());
        assertEquals(1000, r.getStartodo());
        assertEquals(1180, r.getEndodo());
        assertEquals("half", r.getDayallowance());
        assertEquals("a1b2c3d4e5", r.getDbid());
        // The statics json comes back character for character, so nothing reformats it on the way.
        assertEquals(statics, r.getStaticjson());
    }
}
