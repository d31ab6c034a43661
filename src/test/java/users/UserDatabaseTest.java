package users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {

    @Test
    public void addedUserIsFoundByNameAndPin() {
        UserDatabase db = new UserDatabase(RuntimeEnvironment.getApplication());
        assertTrue(db.addUser(new UserRecord(0, "mia", "", "4321", "", UserDatabase.ROLE_USER,
                "Mia Koski", false, "120190-123A")));

        // ShiftDialog asks for the PIN by name; ShiftLoginActivity matches the typed PIN.
        assertEquals("4321", db.getPin("mia"));
        String found = null;
        for (UserRecord u : db.getUsers()) {
            if ("4321".equals(u.getPin())) found = u.getUsername();
        }
        assertEquals("mia", found);
        assertEquals("Mia Koski", db.getDisplayName("mia"));

        // A second user under the same name is refused (SettingsFragment shows "exists").
        assertFalse(db.addUser(new UserRecord(0, "mia", "", "9999", "", UserDatabase.ROLE_USER,
                "Other", false, "")));
        assertEquals("4321", db.getPin("mia"));
    }
}
