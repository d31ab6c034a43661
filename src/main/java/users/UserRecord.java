package users;

/**
 * One row of the users table. Plain holder, serialised with Gson as is: name is the login name,
 * pin the password the driver types, identId the driver's personal id number.
 */
public class UserRecord {

    private int id;
    private String name;
    private String created;
    private String pin;
    private String staticJson;
    private String role;
    private String fullName;
    private boolean cloud;
    private String identId;

    /**
     * cloud marks a user that is mirrored from the fleet member list.
     */
    public UserRecord(int id, String name, String created, String pin, String staticJson,
                      String role, String fullName, boolean cloud, String identId) {
        this.id = id;
        this.name = name;
        this.created = created;
        this.pin = pin;
        this.staticJson = staticJson;
        this.role = role;
        this.fullName = fullName;
        this.cloud = cloud;
        this.identId = identId;
    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return name;
    }

    public String getPin() {
        return pin;
    }

    public String getStaticJson() {
        return staticJson;
    }

    public String getRole() {
        return role;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isInCloud() {
        return cloud;
    }

    public String getIdentId() {
        return identId;
    }
}
