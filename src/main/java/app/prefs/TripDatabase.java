/*
 * Keeps an on-device SQLite database of trips, shift records, users, messages and payment
 * transactions behind one SQLiteOpenHelper, which callers share through getInstance. onCreate
 * builds all five tables in one pass, and onUpgrade brings an older file forward through
 * version-guarded steps. Write methods copy a record object's getters into ContentValues, and read
 * methods turn cursor rows back into TripRecord, ShiftRecord, UserRecord or DriverInfo objects.
 * Many methods close the database when they finish, so the next call through the helper reopens
 * it. Payment codes reach a trip's receipt through getReceipt and then updateReceiptWithPayment,
 * both called from updateReceiptPaymentCodes.
 */
package app.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.util.AppUtils2;
import app.util.StringPairHelper;

import app.shift.ShiftRecord;
import app.taxi.DriverInfo;
import users.UserRecord;

import com.google.gson.Gson;

import syrazo.worktime.models.Statics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single helper over the "syrazoQuarotec" database, which holds five tables: mytrips, workdata,
 * users, messages and transactions. The schema built by onCreate must equal the end result of
 * onUpgrade at databaseVersion. A new column or table therefore needs three changes: add it to
 * onCreate, add a guarded step to onUpgrade, and bump databaseVersion.
 */
public class TripDatabase extends SQLiteOpenHelper {

    /**
     * Schema version handed to SQLiteOpenHelper, which calls onCreate for a new file and onUpgrade
     * when the stored version is lower. The highest guard in onUpgrade is "oldVersion < 32", the
     * same as this value, so a file already at 32 skips every upgrade step.
     */
    private static final int databaseVersion = 32;
    /**
     * Application context kept for the Settings2 lookups in createTrip and saveTrip. getInstance
     * passes getApplicationContext(), so the context held here is not tied to a single screen.
     */
    private final Context context;
    /**
     * Filled lazily by getInstance. The constructor is public, so other code can still build extra
     * helpers beside this one, and each keeps its own cached database connection.
     */
    private static TripDatabase instance = null;
    public TripDatabase(Context applicationcontext) {
        // Registers the file "syrazoQuarotec" with the default cursor factory (null). The file is
        // opened only on the first getWritableDatabase or getReadableDatabase call, and onCreate
        // or onUpgrade runs at that moment.
        super(applicationcontext,"syrazoQuarotec", null, databaseVersion);
        StringPairHelper.handleFirst("DataBase", "Create handle");
        this.context = applicationcontext;
    }

    /**
     * Builds the shared helper on the first call from ctx's application context and returns it on
     * every later call; the ctx passed on those later calls is not used.
     */
    public static TripDatabase getInstance(Context ctx) {
        if (instance == null) instance = new TripDatabase(ctx.getApplicationContext());
        return instance;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        String query;
        // The mytrips columns listed here must match what an older file ends up with after
        // onUpgrade runs. Columns declared BOOLEAN hold 1 or 0 integers in SQLite, which is why
        // readers test them with getInt() > 0.
        query = "CREATE TABLE mytrips( _id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, distance TEXT, time TEXT, fare TEXT, avgspeed TEXT, description TEXT, avgmpg TEXT, tbetween TEXT, workdrive TEXT, startodo TEXT, endodo TEXT, duid TEXT,startaddr TEXT, endaddr TEXT, fullroute TEXT, startdate TEXT, enddate TEXT, totaltimesec TEXT, startgps TEXT, endgps TEXT, jsondata TEXT, stagedata TEXT, workid TEXT, receipe TEXT, driver TEXT, incloud BOOLEAN, paymentid TEXT, merchantid TEXT);";
        db.execSQL(query);
        // workdata's key column is "id", not "_id", and every workdata filter in this class uses
        // "id". The crated_at default applies only when an insert leaves the column out.
        // saveWorkData always supplies it, so a null from getCreated_at is stored as NULL instead
        // of the current time.
        query  = "CREATE TABLE workdata (id INTEGER PRIMARY KEY AUTOINCREMENT, workid TEXT, crated_at DATETIME DEFAULT CURRENT_TIMESTAMP,date DATETIME, starttime DATETIME, endtime DATETIME, desc TEXT, overwork TEXT, saldo FLOAT, hours FLOAT, costpalce TEXT, user TEXT, startodo INT, endodo INT, dayallowance TEXT, uniqueid TEXT,staticjson TEXT,incloud BOOLEAN)";
        db.execSQL(query);
        // The cloud column marks rows that clearCloudUsers removes in bulk. Rows whose cloud is
        // NULL are read back as false.
        query = "CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, crated_at DATETIME DEFAULT CURRENT_TIMESTAMP,name TEXT, pin TEXT, staticjson TEXT, role TEXT, fullname TEXT, cloud BOOLEAN, identid TEXT)";
        db.execSQL(query);
        // crated_at defaults to insert time, but insertMessage always supplies its own value, so
        // the default is not used on that path.
        query = "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,crated_at DATETIME DEFAULT CURRENT_TIMESTAMP, sender TEXT, receiver TEXT, message TEXT)";
        db.execSQL(query);
        // Because receiptid is NOT NULL UNIQUE, inserting a second transaction with the same
        // receipt id, or one with no receipt id, fails. insertTransaction then returns false.
        query = "CREATE TABLE transactions (_id INTEGER PRIMARY KEY AUTOINCREMENT,timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, receiptid TEXT NOT NULL UNIQUE, obj TEXT, incloud BOOLEAN)";
        db.execSQL(query);

        StringPairHelper.handleFirst("Database", "OnCreate");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block below is guarded only by oldVersion, so a file jumps straight from its stored
        // version to databaseVersion in one call. The blocks are not in numeric order, so order
        // matters only among steps on the same table.
        StringPairHelper.handleFirst("Database", "Upgrade call!");
        StringPairHelper.handleFirst("Database", "Upgrading database, this will drop tables and recreate.");

        // The CREATE steps run before any ALTER step, and each builds the table's current full
        // layout. For a file older than version 14, the later ALTERs on workdata then try to add
        // columns it already has. Those ALTERs sit in try blocks that swallow the duplicate-column
        // error. Trace: oldVersion 13 creates workdata with user, startodo and the rest, then "ADD
        // COLUMN user" under the <17 guard throws and is ignored.
        if(oldVersion < 14)
        {
            db.execSQL("CREATE TABLE workdata (id INTEGER PRIMARY KEY AUTOINCREMENT, workid TEXT, crated_at DATETIME DEFAULT CURRENT_TIMESTAMP,date DATETIME, starttime DATETIME, endtime DATETIME, desc TEXT, overwork TEXT, saldo FLOAT, hours FLOAT, costpalce TEXT, user TEXT, startodo INT, endodo INT, dayallowance TEXT, uniqueid TEXT,staticjson TEXT,incloud BOOLEAN)");
        }

        // A file older than 19 gets users with cloud, fullname and identid already present. The
        // later users ALTERs (<26, <27, <28) then fail and only log.
        if(oldVersion < 19)
        {
            db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, crated_at DATETIME DEFAULT CURRENT_TIMESTAMP,name TEXT, pin TEXT, staticjson TEXT, role TEXT, fullname TEXT, cloud BOOLEAN, identid TEXT)");
        }

        // Only files older than 30 get messages here. No later step alters it, so this statement
        // alone defines its layout.
        if(oldVersion < 30)
        {
            db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,crated_at DATETIME DEFAULT CURRENT_TIMESTAMP, sender TEXT, receiver TEXT, message TEXT)");
        }
        // Creates transactions for files older than 31. Its layout must match onCreate, because
        // insertTransaction depends on the UNIQUE receiptid constraint.
        if(oldVersion < 31)
        {
            db.execSQL("CREATE TABLE transactions (_id INTEGER PRIMARY KEY AUTOINCREMENT,timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, receiptid TEXT NOT NULL UNIQUE, obj TEXT, incloud BOOLEAN)");
        }

        // These mytrips steps have no try block, and mytrips is never created in onUpgrade, so the
        // table must already exist. SQLiteOpenHelper runs onUpgrade inside a transaction, so an
        // exception here rolls back the whole upgrade and leaves the stored version unchanged. A
        // file at version 7 runs every block in this method.
        if(oldVersion < 8)
        {
            StringPairHelper.handleFirst("Database", "UPDATE 8");
            StringPairHelper.handleFirst("Database", "Add odometer columns");
            // DEFAULT '0' fills rows that already exist with the text '0'. Columns added later
            // have no default, so they stay NULL in older rows.
            db.execSQL("ALTER TABLE mytrips ADD COLUMN startodo TEXT DEFAULT '0'");
            db.execSQL("ALTER TABLE mytrips ADD COLUMN endodo TEXT DEFAULT '0'");
        }

        if(oldVersion < 9)
        {
            StringPairHelper.handleFirst("Database", "UPDATE 9");
            StringPairHelper.handleFirst("Database", "Add duid");
            db.execSQL("ALTER TABLE mytrips ADD COLUMN duid TEXT DEFAULT '0'");
        }
        if(oldVersion < 10)
        {
            StringPairHelper.handleFirst("Database", "UPDATE 10");
            db.execSQL("ALTER TABLE mytrips ADD COLUMN startaddr TEXT");
            db.execSQL("ALTER TABLE mytrips ADD COLUMN endaddr TEXT");
            db.execSQL("ALTER TABLE mytrips ADD COLUMN fullroute TEXT");
        }
        if(oldVersion < 11)
        {
            StringPairHelper.handleFirst("Database", "UPDATE 11");
            db.execSQL("ALTER TABLE mytrips ADD COLUMN startdate TEXT");
            db.execSQL("ALTER TABLE mytrips ADD COLUMN enddate TEXT");
            db.execSQL("ALTER TABLE mytrips ADD COLUMN totaltimesec TEXT");
            db.execSQL("ALTER TABLE mytrips ADD COLUMN startgps TEXT");
            db.execSQL("ALTER TABLE mytrips ADD COLUMN endgps TEXT");

        }
        if(oldVersion < 12)
        {
            StringPairHelper.handleFirst("Database", "UPDATE 12");
            db.execSQL("ALTER TABLE mytrips ADD COLUMN jsondata TEXT");
            db.execSQL("ALTER TABLE mytrips ADD COLUMN stagedata TEXT");
            db.execSQL("ALTER TABLE mytrips ADD COLUMN workid TEXT");
        }

        if(oldVersion < 13)
        {
            db.execSQL("ALTER TABLE mytrips ADD COLUMN receipe TEXT");
        }

        if(oldVersion < 16)
        {
            // Rows stored before this column existed have a NULL driver. getTrips' "driver=?"
            // filter never matches them, so they appear only when ALL is true.
            db.execSQL("ALTER TABLE mytrips ADD COLUMN driver TEXT");
        }

        // The empty catch drops any failure without logging, unlike the blocks from version 25
        // onward.
        if(oldVersion  < 17)
        {
            try
            {
                db.execSQL("ALTER TABLE workdata ADD COLUMN user TEXT");
            }
            catch(Exception ex)
            {}
        }

        if(oldVersion  < 20)
        {
            try
            {
                // All three ALTERs share one try. If startodo already exists because the <14 step
                // just created the table, the exception also skips endodo and dayallowance. That
                // leaves nothing missing, because the freshly created table already has all three.
                db.execSQL("ALTER TABLE workdata ADD COLUMN startodo INT");
                db.execSQL("ALTER TABLE workdata ADD COLUMN endodo INT");
                db.execSQL("ALTER TABLE workdata ADD COLUMN dayallowance TEXT");

            }
            catch(Exception ex)
            {
            }
        }

        if(oldVersion  < 22)
        {
            try
            {
                // uniqueid stays NULL for older rows. getWorkData and getWorkDataBetween
                // substitute a freshly generated id when they read such a row.
                db.execSQL("ALTER TABLE workdata ADD COLUMN uniqueid TEXT");
            }
            catch(Exception ex)
            {
            }
        }

        if(oldVersion  < 23)
        {
            try
            {
                // For old trips this new column is NULL, and getTrips reads NULL through getInt()
                // as 0, which gives false.
                db.execSQL("ALTER TABLE mytrips ADD COLUMN incloud BOOLEAN");
            }
            catch(Exception ex)
            {
            }
        }

        // staticjson stays NULL for older shift rows. Both workdata readers replace a NULL with a
        // zeroed Statics JSON.
        if(oldVersion  < 25)
        {
            try
            {
                Log.e("ALTERTABLE","UPDATE1");
                db.execSQL("ALTER TABLE workdata ADD COLUMN staticjson TEXT");
            }
            catch(Exception ex)
            {
                Log.e("ALTERTABLE",ex.toString());
            }
        }

        // This block reuses the <25 guard in its own try, so a failure adding staticjson above
        // does not stop incloud from being attempted.
        if(oldVersion  < 25)
        {
            try
            {
                Log.e("ALTERTABLE","UPDATE2");
                db.execSQL("ALTER TABLE workdata ADD COLUMN incloud BOOLEAN");
            }
            catch(Exception ex)
            {
                Log.e("ALTERTABLE",ex.toString());
            }
        }

        if(oldVersion  < 26)
        {
            try
            {
                Log.e("ALTERTABLE","UPDATE USER CLOUD");
                // Users added before this step have a NULL cloud, so clearCloudUsers ("cloud = 1")
                // leaves them in place.
                db.execSQL("ALTER TABLE users ADD COLUMN cloud BOOLEAN");
            }
            catch(Exception ex)
            {
                Log.e("ALTERTABLE",ex.toString());
            }
        }

        if(oldVersion  < 27)
        {
            try
            {

                Log.e("ALTERTABLE","UPDATE USER FULLNAME");
                db.execSQL("ALTER TABLE users ADD COLUMN fullname TEXT");
            }
            catch(Exception ex)
            {
                Log.e("ALTERTABLE",ex.toString());
            }
        }

        if(oldVersion  < 28)
        {
            try
            {
                Log.e("ALTERTABLE","UP IDENT");
                // Rows stored before this step read back with identid NULL, which getUsers and
                // getUserByName turn into "-".
                db.execSQL("ALTER TABLE users ADD COLUMN identid TEXT");
            }
            catch(Exception ex)
            {
                Log.e("ALTERTABLE",ex.toString());
            }
        }
        // merchantid and paymentid share one try: if adding merchantid throws, paymentid is not
        // attempted. getTrips reads both through getColumnIndexOrThrow, so a mytrips table without
        // either column makes getTrips return no rows.
        if(oldVersion  < 32)
        {
            try
            {
                db.execSQL("ALTER TABLE mytrips ADD COLUMN merchantid TEXT");
                db.execSQL("ALTER TABLE mytrips ADD COLUMN paymentid TEXT");
            }
            catch(Exception ex)
            {
                Log.e("Database",ex.toString());
            }
        }



    }

    /**
     * Writes a TripRecord as one mytrips row. Each column takes one accessor, and the pairing does
     * not follow the names: date gets getUserId, distance gets getStartTime, and so on. getTrips
     * reads many of these columns back through the matching setters, such as setStartTime from
     * distance, so changing a pairing here needs the mirrored change there. The result is the new
     * _id on success, -1 when insert reports failure, and 0 when an exception is thrown first.
     */
    private long insertTrip(TripRecord data)
    {
        long id = 0;
        try
        {
            // getWritableDatabase may run onCreate or onUpgrade on the first call. An exception
            // there is also caught below, and the method then returns 0.
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues vals = new ContentValues();
            vals.put("date", data.getUserId());
            vals.put("distance", data.getStartTime());
            vals.put("time", data.getEndTime());
            vals.put("fare", data.getEndAddress());
            vals.put("avgspeed", data.getStartAddress());
            vals.put("description", data.getRoute());
            vals.put("avgmpg", data.getDate());
            vals.put("tbetween", data.getPlate());
            vals.put("workdrive", data.getEndGps());
            vals.put("startodo", data.getStartGps());
            vals.put("endodo", data.getStartOdo());
            vals.put("duid", data.getEndOdo());
            vals.put("startaddr", data.getTitle());
            vals.put("endaddr", data.getFare());
            vals.put("fullroute", data.getDriver());
            vals.put("startdate", data.getDeviceId());
            vals.put("enddate", data.getVehicleId());
            vals.put("totaltimesec", data.getDuration());
            vals.put("startgps", data.getMpg());
            vals.put("endgps", data.getCo2());
            vals.put("jsondata", data.getTripType());
            vals.put("stagedata", data.getWorkType());
            vals.put("workid", data.getFuelPrice());
            // receipe holds the receipt text. getReceipt, updateReceipt and
            // updateReceiptWithPayment later read or replace it by _id.
            vals.put("receipe",data.getToken());
            vals.put("driver",data.getNote());
            // The incloud column takes isMetric() here, and getTrips reads it back into setMetric.
            // setInCloud later overwrites it with 1 or 0. ContentValues binds a Boolean as 1 or 0.
            vals.put("incloud",data.isMetric());

            // The insert runs in its own transaction. setTransactionSuccessful before
            // endTransaction is what makes endTransaction commit instead of roll back.
            db.beginTransaction();
            id = db.insert("mytrips", null, vals);
            db.setTransactionSuccessful();
            db.endTransaction();

        }
        catch(Exception ex)
        {
            Log.e("SAVEDATA", ex.toString());
        }
        // This line runs on every path, so a failed save logs 0 or -1 as the id.
        Log.e("SAVEDATA","DATA SAVED ID:"+id);
        return id;
    }


    /**
     * Sets duid on the trip whose _id equals id. The long id is concatenated into the SQL as a
     * number, while duid is passed as a bound argument. The method returns 0 whether or not a row
     * matched.
     */
    public int updateDuid(long id,String duid)
    {
        StringPairHelper.handleFirst("DRIVEPOST","add DUID:"+id+":"+duid);
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        String query = "UPDATE mytrips SET duid=?  WHERE _id="+id;
        StringPairHelper.handleFirst("DRIVEPOST","QUERY:"+query);
        sqLiteDatabase.execSQL(query, new Object[]{String.valueOf(duid)});
        return 0;
    }

    /**
     * Marks whether the trip with this _id is in the cloud, leaving every other column alone. The
     * result is 0 in every case, including when no row matches.
     */
    public int setInCloud(long id,boolean inCloud)
    {
        StringPairHelper.handleFirst("DRIVEPOST","add DUID:"+id+":"+inCloud);
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // stored as 1/0 like the other boolean columns, so that reads with getInt() see it
        String query = "UPDATE mytrips SET incloud="+(inCloud ? 1 : 0)+"  WHERE _id="+id;
        StringPairHelper.handleFirst("DRIVEPOST","QUERY:"+query);
        sqLiteDatabase.execSQL(query);
        return 0;
    }

    /**
     * Builds a TripRecord from values that are already formatted strings and stores it through
     * insertTrip, returning insertTrip's result. fare, distance and avgMpg must not be null: an
     * empty one is stored as "0.0", and a null one throws from length(). Addresses, GPS and route
     * are left blank, and both JSON arguments start as "{}".
     */
    public long createTrip(String description,String startOdo,String endOdo,String distance,String fare,String avgMpg,
                           String startDate,String endDate,String timeBetween,String totalTimeSec,String date,String avgSpeed,
                           String workDrive,String workId,String time,String driver,String duid,boolean inCloud)
    {
        // A new Settings2 is made on every call, using the "SyrazoQuarotec" preference name. Its
        // isMetric() decides the branch below.
        Settings2 prefs = new Settings2(context, "SyrazoQuarotec");
        if(fare.length()<=0)
        {
            fare = "0.0";
        }

        if(distance.length()<=0)
        {
            distance = "0.0";
        }

        if(avgMpg.length()<=0)
        {
            avgMpg = "0.0";
        }

        // Both branches pass identical arguments here, so the stored row does not depend on the
        // unit setting. saveTrip is different: its suffixes and speed conversion follow
        // isMetric().
        if ( prefs.isMetric() )
        {
            TripRecord tripData = new TripRecord(date, distance, time, fare, avgSpeed, description,
                    avgMpg, timeBetween, workDrive, startOdo, endOdo, duid, "", "",
                    "", startDate, endDate, totalTimeSec, "", "","{}","{}",workId,"",driver,inCloud);
            return insertTrip(tripData);
        }
        else
        {
            TripRecord tripData = new TripRecord(date, distance, time, fare, avgSpeed, description,
                    avgMpg, timeBetween, workDrive, startOdo, endOdo, duid, "", "",
                    "", startDate, endDate, totalTimeSec, "", "","{}","{}",workId,"",driver,inCloud);
            return insertTrip(tripData);
        }
    }

    /**
     * Stores a finished trip, working out the stored date, time span and average speed from the
     * inputs and the current clock, and returns insertTrip's result. The first record field is
     * today's date in dd.MM.yyyy form. Distance and speed get unit suffixes picked by the metric
     * preference.
     */
    public long saveTrip(String startTime,double distance,int numDistance,double avgSpeed,
                         String distanceString,String time,String fare,String description,String workDrive,
                         String startOdo,String endOdo,String duid,String startAddr,String endAddr,
                         String fullRoute,String startDate,String endDate,String totalTimeSec,String startGps,
                         String endGps,String stageData,String jsonData,String receipt,String driver,String workId,boolean inCloud) {
        StringPairHelper.handleFirst("Database", "saveData II");
        // SimpleDateFormat built without a Locale uses the device default. Both strings come from
        // new Date() at save time, not from startDate or endDate.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");// формат даты
        String start_time = df.format(new Date());
        DateFormat timedf = new SimpleDateFormat("HH:mm");// формат даты
        String end_time = timedf.format(new Date());
        if(end_time==null) {
            end_time = "00:00";
        }
        // A null startTime becomes "00:00". For example, a startTime of "08:15" saved when the
        // clock reads 09:40 gives totTime "08:15-09:40".
        if(startTime==null) {
            startTime = "00:00";
        }
        String totTime = startTime+"-"+end_time;
        StringPairHelper.handleFirst("SAVEDATA",distance+":t "+numDistance);
        double speedAvg = 0.0;
        // Average speed is 1000 × distance / numDistance, computed only when both are positive and
        // 0.0 otherwise. For example, distance 12.0 with numDistance 1800 gives about 6.667, which
        // AppUtils2.convertSpeed then turns into the value that is stored.
        if(numDistance>0 && distance>0.0) {
            speedAvg = ((1000.0 * distance) / (double) numDistance);
            StringPairHelper.handleFirst("Database", "Avgspeed:" + speedAvg);
            // A result that is not finite falls back to 0.0, for instance when a huge distance
            // makes 1000 × distance overflow to infinity.
            if (Double.isInfinite(speedAvg) || Double.isNaN(speedAvg)) {
                speedAvg = 0.0;
            }
            else {
                speedAvg = AppUtils2.convertSpeed(speedAvg);
                StringPairHelper.handleFirst("Database", "Avgspeed 2:" + speedAvg);
            }
        }

        Settings2 prefs = new Settings2(context, "SyrazoQuarotec");
        if ( prefs.isMetric() )
        {
            // Metric branch: "km" is appended to distanceString unchanged, and the speed is
            // formatted to one decimal with "km/h". String.format without a Locale uses the device
            // default, so 6.667 can come out as "6.7" or "6,7". The avgSpeed argument is formatted
            // on its own and is not converted.
            TripRecord tripData = new TripRecord(start_time, distanceString+"km", time, fare, String.format("%.1f", speedAvg)+"km/h", description,
                    String.format("%.1f", avgSpeed), totTime, workDrive, startOdo, endOdo, duid, startAddr, endAddr, fullRoute, startDate, endDate, totalTimeSec, startGps, endGps, stageData, jsonData, workId, receipt, driver, inCloud);
            return insertTrip(tripData);
        }
        else
        {
            // Imperial branch: speedAvg goes through AppUtils2.kmhToMph before formatting, and
            // "mph" is appended. The distance number is still distanceString as given, with only
            // the "M" suffix added.
            TripRecord tripData = new TripRecord(start_time, distanceString+"M", time, fare, String.format("%.1f", AppUtils2.kmhToMph(speedAvg))+"mph", description,
                    String.format("%.1f", avgSpeed), totTime, workDrive, startOdo, endOdo, duid, startAddr, endAddr, fullRoute, startDate, endDate, totalTimeSec, startGps, endGps, stageData, jsonData, workId, receipt, driver, inCloud);
            return insertTrip(tripData);
        }
    }



    /**
     * Inserts a ShiftRecord as a workdata row and returns the new id, or -1 if insert fails.
     * getDriver goes into user and getDbid into uniqueid. incloud is not set, so new rows leave it
     * NULL.
     */
    public long saveWorkData(ShiftRecord workData)
    {
        Log.e("SAVENEW","SAVE WORK");
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("workid", workData.getWorkid());
        vals.put("crated_at", workData.getCreated_at());
        vals.put("date",workData.getDate());
        vals.put("starttime",workData.getStartTime());
        vals.put("endtime", workData.getEndTime());
        vals.put("desc",workData.getDesc());
        vals.put("overwork",workData.getOverwork());
        vals.put("saldo",workData.getSaldo());
        vals.put("hours", workData.getHours());
        vals.put("costpalce",workData.getCostplace());
        vals.put("user",workData.getDriver());
        vals.put("startodo",workData.getStartodo());
        vals.put("endodo",workData.getEndodo());
        vals.put("dayallowance",workData.getDayallowance());
        vals.put("uniqueid",workData.getDbid());
        Log.e("SAVENEW","SAVE WORK2:"+workData.getStaticjson());
        vals.put("staticjson",workData.getStaticjson());
        Log.e("SAVENEW","SAVE WORK3");
        long key = sqLiteDatabase.insert("workdata", null, vals);
        Log.e("SAVENEW","SAVE WORK4");
        // Closing here releases the helper's cached connection, and the next getWritableDatabase
        // call opens it again.
        sqLiteDatabase.close();
        Log.e("SAVENEW","SAVE WORK5");
        return key;
    }

    /**
     * Overwrites every mapped column of the workdata row whose id matches, leaving incloud
     * unchanged. The row count from update is not used, so an id with no row changes nothing and
     * reports nothing.
     */
    public void updateWorkData(int id,ShiftRecord workData)
    {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("crated_at", workData.getCreated_at());
        vals.put("date",workData.getDate());
        vals.put("starttime",workData.getStartTime());
        vals.put("endtime", workData.getEndTime());
        vals.put("desc",workData.getDesc());
        vals.put("overwork",workData.getOverwork());
        vals.put("saldo",workData.getSaldo());
        vals.put("hours", workData.getHours());
        vals.put("costpalce",workData.getCostplace());
        vals.put("user",workData.getDriver());
        vals.put("startodo",workData.getStartodo());
        vals.put("endodo",workData.getEndodo());
        vals.put("dayallowance",workData.getDayallowance());
        vals.put("workid",workData.getWorkid());
        vals.put("uniqueid",workData.getDbid());
        vals.put("staticjson",workData.getStaticjson());
        int res = sqLiteDatabase.update("workdata", vals, "id=" + id, null);
        sqLiteDatabase.close();
    }


    /**
     * Deletes the workdata row whose key column id equals the argument. Nothing happens when no
     * row matches.
     */
    public void deleteWorkData(int userId)
    {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete("workdata","id=" + userId, null);
        sqLiteDatabase.close();
    }

    /**
     * Adds a users row and returns true unless insert reports -1. An exception from getFullName is
     * logged and an empty full name is replaced by the username. The result goes through
     * Integer.parseInt(String.valueOf(long)), which throws NumberFormatException for a row id
     * above Integer.MAX_VALUE.
     */
    public boolean insertUser(UserRecord user) {

        ContentValues values = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        values.put("name", user.getUsername());
        values.put("staticjson",user.getStaticJson());
        values.put("role", user.getRole());
        values.put("pin", user.getPin());

        String fullName = "";
        try
        {
            fullName = user.getFullName();
        }
        catch(Exception ex)
        {
            Log.e("USERS","1:"+ex.toString());
        }

        if(fullName.length()<=0)
        {
            fullName = user.getUsername();
        }
        values.put("fullname", fullName);
        // Storing the cloud flag lets clearCloudUsers remove the row later, and getUsers reads it
        // back through getInt() > 0.
        values.put("cloud", user.isInCloud());
        values.put("identid",user.getIdentId());

        // insert row
        long todo_id = db.insert("users", null, values);
        db.close();
        return Integer.parseInt(String.valueOf(todo_id))==-1?false:true;
    }

    /**
     * Stores the DriverInfo name as the message text and its label as crated_at, replacing the
     * insert-time default. getMessages sorts by that value. The sender is a fixed string and the
     * receiver is empty.
     */
    public boolean insertMessage(DriverInfo info) {

        ContentValues values = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        values.put("message", info.getName());
        values.put("sender","0000");
        values.put("receiver", "");
        values.put("crated_at", info.getLabel());

        // insert row
        long todo_id = db.insert("messages", null, values);
        db.close();
        return Integer.parseInt(String.valueOf(todo_id))==-1?false:true;
    }


    /**
     * Stores obj as its toString() text under receiptId and returns true on success. obj must not
     * be null. A null or already-used receiptId breaks the NOT NULL UNIQUE constraint, so insert
     * returns -1 and the method returns false.
     */
    public boolean insertTransaction(JSONObject obj, String receiptId, boolean inCloud) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        values.put("obj", obj.toString());
        values.put("receiptid",receiptId);
        values.put("incloud", inCloud);

        // insert row
        long todo_id = db.insert("transactions", null, values);
        db.close();
        return Integer.parseInt(String.valueOf(todo_id))==-1?false:true;
    }

    /**
     * Rewrites the users row whose _id matches. Unlike updateUserByName it never writes cloud, so
     * the row keeps its cloud flag. update returns a row count, which is 0 or more, so the
     * comparison with -1 gives true even when no row has this _id.
     */
    public boolean updateUser(int userId,UserRecord user) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("name", user.getUsername());
        vals.put("staticjson",user.getStaticJson());
        vals.put("role", user.getRole());
        vals.put("pin", user.getPin());

        String fullName = "";
        try
        {
            fullName = user.getFullName();
        }
        catch(Exception ex)
        {
            Log.e("USERS",ex.toString());
        }
        if(fullName.length()<=0)
        {
            fullName = user.getUsername();
        }
        vals.put("fullname", fullName);
        vals.put("identid",user.getIdentId());

        long id = sqLiteDatabase.update("users", vals, "_id=" + userId, null);
        sqLiteDatabase.close();
        return Integer.parseInt(String.valueOf(id))==-1?false:true;
    }

    /**
     * Matches every row with the given name and may rename them through user.getUsername(). As in
     * updateUser, the result is true even when no row matched.
     */
    public boolean updateUserByName(String name,UserRecord user) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("name", user.getUsername());
        vals.put("staticjson",user.getStaticJson());
        vals.put("role", user.getRole());
        vals.put("pin", user.getPin());

        String fullName = "";
        try
        {
            fullName = user.getFullName();
        }
        catch(Exception ex)
        {
            Log.e("USERS",ex.toString());
        }
        if(fullName.length()<=0)
        {
            fullName = user.getUsername();
        }
        vals.put("fullname", fullName);
        vals.put("identid",user.getIdentId());
        vals.put("cloud", user.isInCloud());
        // name is passed as a bound argument, and SQLite's default text comparison is
        // case-sensitive, so only exact matches are updated.
        long id = sqLiteDatabase.update("users", vals, "name=?", new String[]{String.valueOf(name)});
        sqLiteDatabase.close();
        return Integer.parseInt(String.valueOf(id))==-1?false:true;
    }

    /**
     * Deletes the users row with this _id. Other tables that refer to the user by name, such as
     * workdata.user and mytrips.driver, are not touched.
     */
    public void deleteUser(int userId)
    {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete("users","_id=" + userId, null);
        sqLiteDatabase.close();
    }

    /**
     * dbid is bound as text. Comparing it with the INTEGER PRIMARY KEY applies integer affinity,
     * so "12" matches _id 12, while text that is not a number matches nothing.
     */
    public void deleteTrip(String dbid)
    {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete("mytrips","_id=?", new String[]{String.valueOf(dbid)});
        sqLiteDatabase.close();
    }

    /**
     * Removes the transaction with this receipt id. The UNIQUE constraint means at most one row
     * can match.
     */
    public void deleteTransaction(String receiptid)
    {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete("transactions","receiptid=?", new String[]{String.valueOf(receiptid)});
        sqLiteDatabase.close();
    }

    /**
     * A delete with a null where-clause removes every trip. AUTOINCREMENT keeps its counter in
     * sqlite_sequence, so new trips continue above the highest _id used before.
     */
    public void deleteAllTrips()
    {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete("mytrips",null, null);
        sqLiteDatabase.close();
    }

    /**
     * Empties workdata. As with mytrips, AUTOINCREMENT means new ids do not start over.
     */
    public void clearWorkData()
    {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete("workdata", null, null);
        sqLiteDatabase.close();
    }

    /**
     * Removes only rows whose cloud is 1, which is how ContentValues stores true. Rows with cloud
     * 0 or NULL stay.
     */
    public void clearCloudUsers()
    {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete("users", "cloud = 1", null);
        sqLiteDatabase.close();
    }
    /**
     * Returns trips newest first by datetime(startdate), in one of three modes. When start and end
     * are both "0", all trips are returned. When only end is "0", one day is returned. Otherwise a
     * range is returned. When ALL is false, the driver column must also equal name. start and end
     * must not be null, because equals is called on them. Rows whose startdate datetime() cannot
     * parse give NULL and sort last under DESC.
     */
    public List<TripRecord> getTrips(String start,String end,boolean ALL,String name){
        SQLiteDatabase db = null;
        List<TripRecord> recordsList = new ArrayList<TripRecord>();
        Cursor cursor = null;
        // The writable handle is taken outside the try, so a failure to open the database
        // propagates to the caller instead of giving an empty list.
        db = this.getWritableDatabase();
        try {

            String selectQuery;
            String[] args;
            if(start.equals("0") && end.equals("0")) {
                if (ALL) {
                    selectQuery = "SELECT * FROM mytrips ORDER BY datetime(startdate) DESC";
                    args = null;
                } else {
                    selectQuery = "SELECT * FROM mytrips WHERE driver=? ORDER BY datetime(startdate) DESC";
                    args = new String[]{String.valueOf(name)};
                }
            }
            else
            {
                if(end.equals("0"))
                {
                    if(ALL) {
                        // Matches rows whose startdate falls on the same calendar day as start, or
                        // equals start exactly as a datetime. strftime and datetime return NULL
                        // for text they cannot parse, so such rows never match.
                        selectQuery = "SELECT * FROM mytrips WHERE strftime('%Y-%m-%d',startdate) = strftime('%Y-%m-%d',?) OR datetime(startdate) = datetime(?) ORDER BY datetime(startdate) DESC";
                        args = new String[]{start, start};
                    } else {
                        selectQuery = "SELECT * FROM mytrips WHERE (strftime('%Y-%m-%d',startdate) = strftime('%Y-%m-%d',?) OR datetime(startdate) = datetime(?)) AND driver=? ORDER BY datetime(startdate) DESC";
                        args = new String[]{start, start, String.valueOf(name)};
                    }
                }
                else
                {
                    if(ALL) {
                        // The first clause compares startdate's "YYYY-MM-DD" text with full
                        // "YYYY-MM-DD HH:MM:SS" strings. A bare day sorts just below that day's
                        // midnight, so rows on end's day always pass while rows on start's day
                        // fail this clause. The second clause brings in rows on start's day timed
                        // at or after start. As a result the whole end day is included even when
                        // end has no time part.
                        selectQuery = "SELECT * FROM mytrips WHERE strftime('%Y-%m-%d',startdate) BETWEEN datetime(?) AND datetime(?) OR datetime(startdate) BETWEEN datetime(?) AND datetime(?) ORDER BY datetime(startdate) DESC";
                        args = new String[]{start, end, start, end};
                    }
                    else {
                        // The parentheses keep the driver test on both date clauses. SQLite's AND
                        // binds tighter than OR, so without them the second clause would ignore
                        // the driver.
                        selectQuery = "SELECT * FROM mytrips WHERE (strftime('%Y-%m-%d',startdate) BETWEEN datetime(?) AND datetime(?) OR datetime(startdate) BETWEEN datetime(?) AND datetime(?)) AND driver=? ORDER BY datetime(startdate) DESC";
                        args = new String[]{start, end, start, end, String.valueOf(name)};
                    }
                }
            }
            cursor = db.rawQuery(selectQuery, args);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    TripRecord record = new TripRecord();
                    // The row _id goes into setCount. startdate is read twice, into setUserId and
                    // setDeviceId.
                    record.setCount(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                    record.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("startdate")));
                    record.setStartTime(cursor.getString(cursor.getColumnIndexOrThrow("distance")));
                    record.setEndTime(cursor.getString(cursor.getColumnIndexOrThrow("time")));
                    record.setEndAddress(cursor.getString(cursor.getColumnIndexOrThrow("fare")));
                    record.setStartAddress(cursor.getString(cursor.getColumnIndexOrThrow("avgspeed")));
                    record.setRoute(cursor.getString(cursor.getColumnIndexOrThrow("description")));
                    record.setDate(cursor.getString(cursor.getColumnIndexOrThrow("avgmpg")));
                    // tbetween feeds setDistance, while insertTrip fills tbetween from getPlate.
                    // setPlate is loaded from paymentid below.
                    record.setDistance(cursor.getString(cursor.getColumnIndexOrThrow("tbetween")));
                    record.setEndGps(cursor.getString(cursor.getColumnIndexOrThrow("workdrive")));
                    record.setStartGps(cursor.getString(cursor.getColumnIndexOrThrow("startodo")));
                    record.setStartOdo(cursor.getString(cursor.getColumnIndexOrThrow("endodo")));
                    record.setEndOdo(cursor.getString(cursor.getColumnIndexOrThrow("duid")));
                    record.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("startaddr")));
                    record.setFare(cursor.getString(cursor.getColumnIndexOrThrow("endaddr")));
                    record.setDriver(cursor.getString(cursor.getColumnIndexOrThrow("fullroute")));
                    record.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("startdate")));
                    record.setVehicleId(cursor.getString(cursor.getColumnIndexOrThrow("enddate")));
                    record.setDuration(cursor.getString(cursor.getColumnIndexOrThrow("totaltimesec")));
                    record.setMpg(cursor.getString(cursor.getColumnIndexOrThrow("startgps")));
                    record.setCo2(cursor.getString(cursor.getColumnIndexOrThrow("endgps")));
                    record.setTripType(cursor.getString(cursor.getColumnIndexOrThrow("jsondata")));
                    record.setWorkType(cursor.getString(cursor.getColumnIndexOrThrow("stagedata")));
                    record.setFuelPrice(cursor.getString(cursor.getColumnIndexOrThrow("workid")));
                    record.setToken(cursor.getString(cursor.getColumnIndexOrThrow("receipe")));
                    record.setNote(cursor.getString(cursor.getColumnIndexOrThrow("driver")));
                    // NULL incloud values, from rows stored before the column existed, read as 0
                    // and so give false.
                    record.setMetric((cursor.getInt(cursor.getColumnIndexOrThrow("incloud"))>0));
                    record.setPlate(cursor.getString(cursor.getColumnIndexOrThrow("paymentid")));
                    record.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("merchantid")));
                    recordsList.add(record);
                } while (cursor.moveToNext());
            }
        }
        catch(Exception ex)
        {
            Log.e("QUERY",ex.toString());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            // The connection is closed in finally, so it is released even after an error. The next
            // helper call reopens it.
            db.close();
        }
        return recordsList;
    }

    /**
     * Returns every workdata row, or only rows whose user equals the argument, in table order
     * because there is no ORDER BY. getColumnIndex gives -1 for a missing column and reading index
     * -1 throws. Only the staticjson read is guarded, so any other missing column stops the method
     * with an exception.
     */
    public ArrayList<ShiftRecord> getWorkData(boolean all,String user){
        ArrayList<ShiftRecord> recordsList = new ArrayList<ShiftRecord>();
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery;
        String[] args;
        if(all) {
            selectQuery = "SELECT * FROM workdata";
            args = null;
        } else {
            selectQuery = "SELECT * FROM workdata WHERE user=?";
            args = new String[]{String.valueOf(user)};
        }
        Cursor cursor = db.rawQuery(selectQuery, args);
        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String workid = cursor.getString(cursor.getColumnIndex("workid"));
                String starttime = cursor.getString(cursor.getColumnIndex("starttime"));
                String endtime = cursor.getString(cursor.getColumnIndex("endtime"));
                String desc = cursor.getString(cursor.getColumnIndex("desc"));
                String overwork = cursor.getString(cursor.getColumnIndex("overwork"));
                String crated_at = cursor.getString(cursor.getColumnIndex("crated_at"));
                float saldo = cursor.getFloat(cursor.getColumnIndex("saldo"));
                float hours = cursor.getFloat(cursor.getColumnIndex("hours"));
                String costplace = cursor.getString(cursor.getColumnIndex("costpalce"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String user2 = cursor.getString(cursor.getColumnIndex("user"));
                int startOdo = cursor.getInt(cursor.getColumnIndex("startodo"));
                int endOdo = cursor.getInt(cursor.getColumnIndex("endodo"));
                String dayAllowance = cursor.getString(cursor.getColumnIndex("dayallowance"));
                String dbId = cursor.getString(cursor.getColumnIndex("uniqueid"));
                String statics = null;
                try
                {
                    statics = cursor.getString(cursor.getColumnIndex("staticjson"));
                }
                catch(Exception ex)
                {
                    Log.e("WORKDATA",ex.toString());
                }
                // A NULL overwork becomes "" so ShiftRecord never receives null there.
                // dayallowance, by contrast, is passed through as read.
                if(overwork==null) {
                    overwork = "";
                }

                // The generated id exists only in the returned record and is not written back, so
                // each read of such a row produces a different id.
                if (dbId==null)
                {
                    dbId = AppUtils2.generateId();
                }

                // A NULL staticjson is replaced by the Gson JSON of a Statics built from zeros, so
                // ShiftRecord always receives a JSON string.
                if(statics==null)
                {
                    Statics stats = new Statics(0.0f,0.0f,0.0f,0,0,0,0,0L);
                    Gson gson = new Gson();
                    statics = gson.toJson(stats);
                }
                Log.e("WORKDATA",statics);
                ShiftRecord record = new ShiftRecord(id,workid,crated_at,date,starttime,endtime,desc,overwork,saldo,hours,costplace,user2,startOdo,endOdo,dayAllowance,dbId,statics);

                // Adding record to list
                recordsList.add(record);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        db.close();

        // return record list
        return recordsList;
    }

    /**
     * Returns the workdata rows whose starttime falls in the range, newest first. It uses the same
     * two-clause day and datetime test as getTrips, so the whole end day is included. There is no
     * "0" sentinel here. When ALL is false, rows must also have user equal to name.
     */
    public ArrayList<ShiftRecord> getWorkDataBetween(String start,String end,boolean ALL,String name){
        ArrayList<ShiftRecord> recordsList = new ArrayList<ShiftRecord>();
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM workdata WHERE strftime('%Y-%m-%d',starttime) BETWEEN datetime(?) AND datetime(?)  OR  datetime(starttime) BETWEEN datetime(?) AND datetime(?) ORDER BY datetime(starttime) DESC";
        String[] args = {String.valueOf(start), String.valueOf(end), String.valueOf(start), String.valueOf(end)};
        if(!ALL) {
            // The parentheses keep the user test on both date clauses, as in getTrips.
            selectQuery = "SELECT * FROM workdata WHERE user=? AND (strftime('%Y-%m-%d',starttime) BETWEEN datetime(?) AND datetime(?)  OR  datetime(starttime) BETWEEN datetime(?) AND datetime(?)) ORDER BY datetime(starttime) DESC";
            args = new String[]{String.valueOf(name), String.valueOf(start), String.valueOf(end), String.valueOf(start), String.valueOf(end)};
        }

        Cursor cursor = db.rawQuery(selectQuery,args);
        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String workid = cursor.getString(cursor.getColumnIndex("workid"));
                String crated_at = cursor.getString(cursor.getColumnIndex("crated_at"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String starttime = cursor.getString(cursor.getColumnIndex("starttime"));
                String endtime = cursor.getString(cursor.getColumnIndex("endtime"));
                String desc = cursor.getString(cursor.getColumnIndex("desc"));
                String overwork = cursor.getString(cursor.getColumnIndex("overwork"));
                float saldo = cursor.getFloat(cursor.getColumnIndex("saldo"));
                float hours = cursor.getFloat(cursor.getColumnIndex("hours"));
                String costplace = cursor.getString(cursor.getColumnIndex("costpalce"));
                int startOdo = cursor.getInt(cursor.getColumnIndex("startodo"));
                int endOdo = cursor.getInt(cursor.getColumnIndex("endodo"));
                String dayAllowance = cursor.getString(cursor.getColumnIndex("dayallowance"));
                String dbId = cursor.getString(cursor.getColumnIndex("uniqueid"));
                // This staticjson read is not guarded, unlike the one in getWorkData. It needs the
                // column added by the <25 upgrade step.
                String statics = cursor.getString(cursor.getColumnIndex("staticjson"));
                if(statics==null)
                {
                    Statics stats = new Statics(0.0f,0.0f,0.0f,0,0,0,0,0L);
                    Gson gson = new Gson();
                    statics = gson.toJson(stats);
                }

                // The user read is guarded: a failure or NULL leaves "-", so the record always
                // carries a user string.
                String user = "-";
                try
                {
                    user = cursor.getString(cursor.getColumnIndex("user"));
                }
                catch(Exception ex)
                {}
                if(user==null)
                {
                    user = "-";
                }
                if(overwork==null) {
                    overwork = "";
                }

                // A NULL dayallowance becomes "none" here, while getWorkData passes it through as
                // read.
                if(dayAllowance==null) {
                    dayAllowance = "none";
                }

                if (dbId==null)
                {
                    dbId = AppUtils2.generateId();
                }

                ShiftRecord record = new ShiftRecord(id,workid,crated_at,date,starttime,endtime,desc,overwork,saldo,hours,costplace,user,startOdo,endOdo,dayAllowance,dbId,statics);
                // Adding record to list
                recordsList.add(record);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();

        // return record list
        return recordsList;
    }

   /**
    * Returns up to the 50 newest messages by datetime(crated_at). A row that fails to read is
    * logged and skipped, and the loop goes on with the next row.
    */
   public ArrayList<DriverInfo> getMessages()
   {
       ArrayList<DriverInfo> ret = new ArrayList<>();

       SQLiteDatabase db = this.getReadableDatabase();

       // Rows past the limit stay in the table. Since crated_at comes from insertMessage's label,
       // a value datetime() cannot parse gives NULL and sorts after all dated rows.
       String selectQuery = "SELECT  * FROM messages ORDER BY datetime(crated_at) DESC LIMIT 50";

       Cursor cursor = db.rawQuery(selectQuery, null);

       if (cursor != null)
       {
           try
           {
               if (cursor.moveToFirst())
               {
                   do
                   {
                       try
                       {
                           int id = cursor.getInt(cursor.getColumnIndex("_id"));
                           String message = cursor.getString(cursor.getColumnIndex("message"));
                           String sender = cursor.getString(cursor.getColumnIndex("sender"));
                           String receiver = cursor.getString(cursor.getColumnIndex("receiver"));
                           String crated_at = cursor.getString(cursor.getColumnIndex("crated_at"));
                           // Only the message text, the crated_at text and _id go into the
                           // DriverInfo, with false as the second argument.
                           ret.add(new DriverInfo(message,false,crated_at,id));
                       }
                       catch (Exception e)
                       {
                           Log.e("MESSAGES", e.toString());
                       }
                   } while (cursor.moveToNext());
               }
               cursor.close();
           } catch (Exception ex)
           {
               Log.e("MESSAGES", ex.toString());
           }
       }
       db.close();
       return ret;
   }

    /**
     * Returns every user in table order. A row that fails part-way is logged and skipped, and the
     * loop continues.
     */
    public ArrayList<UserRecord> getUsers()
    {
        ArrayList<UserRecord> users = new ArrayList<UserRecord>();

        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM users";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        try
                        {
                            int id = cursor.getInt(cursor.getColumnIndex("_id"));
                            String name = cursor.getString(cursor.getColumnIndex("name"));
                            String pin = cursor.getString(cursor.getColumnIndex("pin"));
                            String staticsJSON = cursor.getString(cursor.getColumnIndex("staticjson"));
                            String role = cursor.getString(cursor.getColumnIndex("role"));


                            // fullName starts as name so that a failed fullname read still leaves
                            // a value. The null-or-empty check below covers a NULL column.
                            String fullName = name;
                            try
                            {
                                fullName = cursor.getString(cursor.getColumnIndex("fullname"));
                            }
                            catch (Exception ex)
                            {
                                Log.e("USERS","set full name to:"+name);
                            }
                            // NULL cloud values, from rows added before the column existed, read
                            // as 0 and give false.
                            Boolean cloud = (cursor.getInt(cursor.getColumnIndex("cloud")) > 0);

                            String identId = "";
                            try
                            {
                                identId = cursor.getString(cursor.getColumnIndex("identid"));
                            }
                            catch (Exception ex)
                            {
                                Log.e("USERS","ident:"+ex.toString());
                            }

                            // A NULL identid becomes "-", so callers never see null here.
                            if(identId==null)
                            {
                                identId = "-";
                            }

                            if(fullName==null || fullName.length()<=0)
                            {
                                fullName = name;
                            }

                            UserRecord record;
                            record = new UserRecord(id,name,"",pin,staticsJSON,role,fullName,cloud,identId);
                            users.add(record);
                            // The record is already in the list before this Gson call, so a
                            // serialization failure is only logged, under "GSO FAILS". The JSON
                            // string is discarded.
                            Gson gson = new Gson();
                            gson.toJson(record);
                        }
                        catch (Exception e)
                        {
                            Log.e("USERS", "GSO FAILS:"+e.toString());
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception ex)
            {
                Log.e("USERS", ex.toString());
            }
        }
        db.close();
        return users;
    }

    /**
     * Returns the last row whose name equals the argument, or null when none matches or reading
     * fails. Unlike getUsers, a NULL fullname is passed through unchanged rather than replaced by
     * name. This method does not close the database.
     */
    public UserRecord getUserByName(String name)
    {
        String selectQuery = "SELECT  * FROM users WHERE name=?";
        UserRecord ret = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    // The loop overwrites ret on every matching row, so with duplicate names the
                    // final row read wins.
                    do
                    {
                        try
                        {
                            int id = cursor.getInt(cursor.getColumnIndex("_id"));
                            name = cursor.getString(cursor.getColumnIndex("name"));
                            String pin = cursor.getString(cursor.getColumnIndex("pin"));
                            String staticsJSON = cursor.getString(cursor.getColumnIndex("staticjson"));
                            String role = cursor.getString(cursor.getColumnIndex("role"));
                            String fullName = name;
                            try
                            {
                                fullName = cursor.getString(cursor.getColumnIndex("fullname"));
                            }
                            catch (Exception ex)
                            {
                                Log.e("USERS","set full name to:"+name+" "+ex.toString());
                            }

                            Boolean cloud = (cursor.getInt(cursor.getColumnIndex("cloud")) > 0);

                            String identId = "";
                            try
                            {
                                identId = cursor.getString(cursor.getColumnIndex("identid"));
                            }
                            catch (Exception ex)
                            {

                            }

                            if(identId==null)
                            {
                                identId = "-";
                            }

                            ret = new UserRecord(id,name,"",pin,staticsJSON,role,fullName,cloud,identId);

                            Gson gson = new Gson();
                            gson.toJson(ret);
                        }
                        catch (Exception e)
                        {
                            Log.e("USERS", e.toString());
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception ex)
            {
                Log.e("USERS", ex.toString());
            }
        }
        return ret;
    }

    /**
     * Counts trips by running SELECT * and calling getCount, which walks the whole result. The
     * database is left open.
     */
    public int getTripCount()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM mytrips";

        Cursor cursor = db.rawQuery(selectQuery, null);
        int i = cursor.getCount();
        cursor.close();

        return i;
    }

    /**
     * Counts users the same way, with a full SELECT * and getCount, and also leaves the database
     * open.
     */
    public int getUserCount()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM users";

        Cursor cursor = db.rawQuery(selectQuery, null);
        int i = cursor.getCount();
        cursor.close();

        return i;
    }

    /**
     * Replaces jsondata on one trip. tripId is bound as text and matched against the integer _id
     * through affinity, as in deleteTrip. The result is 0 whether or not a row changed.
     */
    public int updateJsonData(String tripId, String jsonData)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "UPDATE mytrips SET jsondata=? WHERE _id=?";
        db.execSQL(sql, new Object[]{String.valueOf(jsonData), String.valueOf(tripId)});
        return 0;
    }

    /**
     * Overwrites the editable trip fields of the row whose _id matches id, returning 0 in every
     * case, including no match or an exception. The date column is written from the date argument.
     * The receipt, addresses, GPS, driver, incloud and payment columns are left unchanged.
     */
    public int updateDescription(String id,String description,String startodo,String endodo,String distance,String fare,String avgmpg,
                                 String startdate,String enddate,String tbetween,String totaltimesec,String time,String avgspeed,
                                 String workdrive,String workid,String avgKm,String costplace,String date) {

        try
        {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            ContentValues vals = new ContentValues();
            vals.put("date", date);
            vals.put("description", description);
            vals.put("startodo", startodo);
            vals.put("endodo", endodo);
            vals.put("distance", distance);
            vals.put("fare", fare);
            vals.put("avgmpg", avgmpg);
            vals.put("tbetween", tbetween);
            vals.put("startdate", startdate);
            vals.put("totaltimesec", totaltimesec);
            vals.put("time", time);
            vals.put("avgspeed", avgspeed);
            vals.put("workdrive", workdrive);
            vals.put("enddate", enddate);
            vals.put("workid", workid);
            Log.e("HISTORY", "START UPDATE add desc" + id);
            int result = sqLiteDatabase.update("mytrips", vals, "_id=?", new String[]{String.valueOf(id)});
            sqLiteDatabase.close();
        }
        catch(Exception ex)
        {
            Log.e("HISTORY","Error:"+ex.toString());
        }
        return 0;
    }

    /**
     * Sets receipe and fare together on the trip with this _id. The result is always 0, so callers
     * cannot tell whether a row changed.
     */
    public int updateReceipt(long id,String receipt,String price) {

        try
        {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            ContentValues vals = new ContentValues();
            vals.put("receipe", receipt);
            vals.put("fare", price);
            Log.e("RECEIPE", "START UPDATE update" + id);
            Log.e("RECEIPE", "START UPDATE update" + receipt);
            int result = sqLiteDatabase.update("mytrips", vals, "_id=" + id, null);
            sqLiteDatabase.close();
        }
        catch(Exception ex)
        {
            Log.e("RECEIPE","Error update receipe:"+ex.toString());
        }
        return 0;
    }

    /**
     * Writes the receipt text along with paymentid and merchantid. Returns the number of rows
     * changed: 1 when the _id exists, and 0 when none matches or an exception is caught.
     */
    public int updateReceiptWithPayment(long id, String receipt, String paymentId, String merchantId) {

        try
        {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            ContentValues vals = new ContentValues();
            vals.put("receipe", receipt);
            vals.put("paymentid", paymentId);
            vals.put("merchantid", merchantId);


            Log.e("SumUp", "START UPDATE update" + id);
            Log.e("SumUp", "START UPDATE update" + receipt);
            int result = sqLiteDatabase.update("mytrips", vals, "_id=" + id, null);
            sqLiteDatabase.close();
            return result;
        }
        catch(Exception ex)
        {
            Log.e("SumUp","Error update receipe:"+ex.toString());
        }
        return 0;
    }

    /**
     * Returns the receipe text of one trip. The result is null when no row has this _id, when the
     * column is NULL, or when an exception is logged. The database is closed afterwards, and the
     * next call reopens it.
     */
    public String getReceipt(long id)
    {
        String ret = null;
        try
        {
            SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
            // Select only the receipt column
            String query = "SELECT receipe FROM mytrips WHERE _id = ?";
            Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(id)});

            int columnIndex = cursor.getColumnIndex("receipe");
            if (columnIndex >= 0)
            {
                if (cursor.moveToFirst())
                {
                    ret = cursor.getString(columnIndex);
                }
            }
            cursor.close();
            sqLiteDatabase.close();
        }
        catch(Exception ex)
        {
            Log.e("RECEIPE","Error fetching receipt: "+ex.toString());
        }
        return ret;
    }

    /**
     * Adds the payment and merchant codes to a trip's receipt JSON and stores them. The method
     * reads the receipt with getReceipt, parses it, puts payment_code and merchant_code, then
     * saves the new text together with the separate paymentid and merchantid columns. It returns
     * the updated JSON when a row changed, the original text when none did, and null when there is
     * no receipt or the receipt is not a JSON object.
     */
    public String updateReceiptPaymentCodes(long id, String paymentCode, String merchantCode) {
        try
        {
            String originalReceipt = getReceipt(id);

            if (originalReceipt != null)
            {
                // new JSONObject throws JSONException for text that is not a JSON object, and the
                // catch below turns that into null. put replaces any earlier payment_code or
                // merchant_code.
                JSONObject jsonObject = new JSONObject(originalReceipt);
                jsonObject.put("payment_code", paymentCode);
                jsonObject.put("merchant_code", merchantCode);
                String updatedJson = jsonObject.toString();
                int result = updateReceiptWithPayment(id, updatedJson, paymentCode, merchantCode);
                // Example: a receipt {"total":"12.50"} with codes "P1" and "M1" becomes JSON
                // holding total, payment_code "P1" and merchant_code "M1". That text is returned
                // when one row is updated.
                if (result != 0)
                {
                    return updatedJson;
                }
                else
                {
                    Log.e("SumUp", "Error updating receipt in database");
                    return originalReceipt;
                }
            }
            else
            {
                Log.e("SumUp", "Error fetching original receipt from database");
                return null;
            }
        }
        catch(JSONException ex)
        {
            Log.e("SumUp","Error updating receipt with ids: "+ex.toString());
            return null;
        }
    }





}
