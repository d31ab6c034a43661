/*
 * Plain data holder for one driver entry: an internal name, a display label, an active flag and an
 * optional numeric code.
 */
package app.taxi;

public class DriverInfo {

    public String name;
    public String label;
    public boolean active;
    /**
     * Stays 0 when the three-argument constructor is used, because only the four-argument
     * constructor sets it.
     */
    public int code;

    public DriverInfo(String name, boolean isactive, String readablename) {
        this.name = name;
        this.active = isactive;
        this.label = readablename;
    }
    public DriverInfo(String name, boolean isactive, String readablename, int code) {
        this.name = name;
        this.active = isactive;
        this.label = readablename;
        this.code = code;
    }

    public String getLabel() {return label;}
    public String getName() {return name;}
    public boolean isActive() {
        return active;
    }
}
