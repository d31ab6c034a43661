/*
 * Checks that starting the main activity on a fleet admin's device pulls the fleet member list
 * from the stub server into the local user database. Each test PUTs the member list to the stub,
 * marks the device as cloud user admin with a fleet id and may add local users. It then builds the
 * activity and polls the user database until the sync's effect shows.
 */
package app.quarotec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.prefs.Settings2;
import stubserver.StubServer;
import syrazo.taximetter.QuarotecMainActivity;
import testing.Fresh;
import testing.Net;
import users.UserDatabase;
import users.UserRecord;

@RunWith(RobolectricTestRunner.class)
public class FleetMembersTaskTest {

    @Before
    public void freshUsers() {
        Fresh.singletons();
    }

    /** The fleet's web side lists its members (its own admin among them); the device is the fleet admin's. */
    private void fleetListsAdminAndMika() throws Exception {
        fleetLists("");
    }

    /** As above, with other members listed between the admin and Mika. */
    private void fleetLists(String between) throws Exception {
        StubServer server = StubServer.start();
        // The list is handed to the stub by a PUT on the members path, and the 200 check makes a
        // refused upload fail here rather than as a timeout later.
        HttpURLConnection put = (HttpURLConnection) new URL(server.baseUrl() + "/rest/get_fleet_members").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(("[{\"username\":\"admin\",\"ID\":\"1\",\"first_name\":\"A\",\"last_name\":\"B\",\"identid\":\"\",\"pin\":\"0\"}," + between
                + "{\"username\":\"mika\",\"ID\":\"7\",\"first_name\":\"Mika\",\"last_name\":\"Hakala\",\"identid\":\"D-7\",\"pin\":\"4321\"}]")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(200, put.getResponseCode());
        Settings2 settings = new Settings2(RuntimeEnvironment.getApplication(), "SyrazoQuarotec");
        // These flags are written before any activity is built, so the sync that starts with it
        // sees them.
        settings.setBooleanAsString("clouduseradmin", true);
        settings.saveString("fleetid", "F100");
    }

    @Test
    public void fleetAdminsStartCopiesTheFleetsDriversIntoTheLocalUsers() throws Exception {
        fleetListsAdminAndMika();

        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();

        Net.until(() -> new UserDatabase(activity).hasUser("mika"));
        UserDatabase users = new UserDatabase(activity);
        users.load();
        UserRecord mika = null;
        for (UserRecord user : users.getUsers()) {
            if (user.getUsername().equals("mika")) {
                mika = user;
            }
        }
        assertEquals("Mika Hakala", mika.getFullName());
        assertEquals("4321", mika.getPin());
        assertEquals("D-7", mika.getIdentId());
    }

    @Test
    public void aMemberWithoutAPinLeavesTheMembersAfterItInTheLocalUsers() throws Exception {
        // Leo's entry has no pin field and sits before Mika's, so seeing Mika updated shows that a
        // member without a pin does not stop the rest of the list.
        fleetLists("{\"username\":\"leo\",\"ID\":\"5\",\"first_name\":\"Leo\",\"last_name\":\"Ek\",\"identid\":\"D-5\"},");
        // Mika came from the fleet at an earlier sync
        new UserDatabase(RuntimeEnvironment.getApplication()).addUser(
                new UserRecord(0, "mika", "01.01.2026 10:00", "4321", "", UserDatabase.ROLE_USER, "Mika", true, "D-7"));

        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();

        // This sync updates Mika's name, so Mika is kept
        Net.until(() -> {
            UserDatabase users = new UserDatabase(activity);
            users.load();
            return users.getUsers().stream().anyMatch(user -> "Mika Hakala".equals(user.getFullName()));
        });
    }

    @Test
    public void theFleetsAdminEntryLeavesTheLocalAdminsRoleAndPin() throws Exception {
        fleetListsAdminAndMika();
        // The device's own admin, with a PIN set on this device
        new UserDatabase(RuntimeEnvironment.getApplication()).addUser(
                new UserRecord(0, "admin", "01.01.2026 10:00", "2468", "", UserDatabase.ROLE_ADMIN, "admin", false, ""));

        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();

        // Mika comes after the admin in the list, so Mika's arrival shows that the sync has
        // handled the admin entry.
        Net.until(() -> new UserDatabase(activity).hasUser("mika"));
        UserDatabase users = new UserDatabase(activity);
        assertTrue(users.isAdmin("admin"));
        assertEquals("2468", users.getPin("admin"));
    }
}
