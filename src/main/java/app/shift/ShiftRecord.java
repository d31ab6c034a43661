package app.shift;

/**
 * One work-time record (a row of the workdata table). Serialised with Gson as is when it is posted
 * to the fleet (WorkPostTask drops the local "id" before sending). driver is stored in the user
 * column and dbid in uniqueid; staticjson holds the shift's Statics as JSON. Times are text as the
 * dialogs build them.
 */
public class ShiftRecord {

    private int id;
    private String workid;
    private String created_at;
    private String date;
    private String startTime;
    private String endTime;
    private String desc;
    private String overwork;
    private float saldo;
    private float hours;
    private String costplace;
    private String driver;
    private int startodo;
    private int endodo;
    private String dayallowance;
    private String dbid;
    private String staticjson;

    public ShiftRecord(int id, String workid, String created_at, String date, String startTime,
                       String endTime, String desc, String overwork, float saldo, float hours,
                       String costplace, String driver, int startodo, int endodo,
                       String dayallowance, String dbid, String staticjson) {
        this.id = id;
        this.workid = workid;
        this.created_at = created_at;
        this.date = date;
        this.startTime = startTime;
        this.endTime = endTime;
        this.desc = desc;
        this.overwork = overwork;
        this.saldo = saldo;
        this.hours = hours;
        this.costplace = costplace;
        this.driver = driver;
        this.startodo = startodo;
        this.endodo = endodo;
        this.dayallowance = dayallowance;
        this.dbid = dbid;
        this.staticjson = staticjson;
    }

    public int getId() {
        return id;
    }

    public String getWorkid() {
        return workid;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getDate() {
        return date;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getDesc() {
        return desc;
    }

    public String getOverwork() {
        return overwork;
    }

    public float getSaldo() {
        return saldo;
    }

    public float getHours() {
        return hours;
    }

    public String getCostplace() {
        return costplace;
    }

    public String getDriver() {
        return driver;
    }

    public int getStartodo() {
        return startodo;
    }

    public int getEndodo() {
        return endodo;
    }

    public String getDayallowance() {
        return dayallowance;
    }

    public String getDbid() {
        return dbid;
    }

    public String getStaticjson() {
        return staticjson;
    }
}
