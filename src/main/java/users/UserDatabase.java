package users;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.prefs.TripDatabase;

import java.util.ArrayList;

/**
 * The drivers of this device, kept in the users table of TripDatabase. Users are looked up by
 * their login name (the name column); when a name is stored twice, the last row counts.
 */
public class UserDatabase {

    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_USER = "user";

    private final TripDatabase database;

    public UserDatabase(Context context) {
        database = TripDatabase.getInstance(context);
    }

    /**
     * Opens the database, which creates or upgrades the users table when needed.
     */
    public void load() {
        database.getWritableDatabase();
    }

    public ArrayList<UserRecord> getUsers() {
        return database.getUsers();
    }

    public int getUserCount() {
        return database.getUserCount();
    }

    public boolean hasUser(String name) {
        return database.getUserByName(name) != null;
    }

    /**
     * Returns false, and stores nothing, when a user with the same name exists or the insert
     * fails.
     */
    public boolean addUser(UserRecord user) {
        if (hasUser(user.getUsername())) {
            return false;
        }
        return database.insertUser(user);
    }

    public boolean updateUser(int id, UserRecord user) {
        return database.updateUser(id, user);
    }

    /**
     * Updates every row with this name, cloud flag included.
     */
    public boolean updateUser(String name, UserRecord user) {
        return database.updateUserByName(name, user);
    }

    public void deleteUser(int id) {
        database.deleteUser(id);
    }

    /**
     * Removes the users that came from the fleet; users added on this device stay.
     */
    public void clear() {
        database.clearCloudUsers();
    }

    /**
     * Removes every user.
     */
    public void clearAll() {
        SQLiteDatabase db = database.getWritableDatabase();
        db.delete("users", null, null);
        db.close();
    }

    /**
     * The stored PIN, or "" when the user has none or does not exist.
     */
    public String getPin(String name) {
        UserRecord user = database.getUserByName(name);
        if (user == null || user.getPin() == null) {
            return "";
        }
        return user.getPin();
    }

    public void clearUserPin(String name) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("pin", "");
        db.update("users", vals, "name=?", new String[]{String.valueOf(name)});
        db.close();
    }

    /**
     * The full name to show for a login name. Falls back to the login name itself when the user
     * is unknown or has no full name.
     */
    public String getDisplayName(String name) {
        UserRecord user = database.getUserByName(name);
        if (user == null || user.getFullName() == null || user.getFullName().length() <= 0) {
            return name;
        }
        return user.getFullName();
    }

    public boolean isAdmin(String name) {
        UserRecord user = database.getUserByName(name);
        return user != null && ROLE_ADMIN.equals(user.getRole());
    }

    /**
     * The driver's personal id number (identid), or "" when the user is unknown.
     */
    public String getSsn(String name) {
        UserRecord user = database.getUserByName(name);
        if (user == null || user.getIdentId() == null) {
            return "";
        }
        return user.getIdentId();
    }

    /**
     * The driver's number on this device, which is the row id; "" when the user is unknown.
     */
    public String getDriverNumber(String name) {
        UserRecord user = database.getUserByName(name);
        if (user == null) {
            return "";
        }
        return String.valueOf(user.getId());
    }
}
