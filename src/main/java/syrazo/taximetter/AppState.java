/*
 * Holds one process-wide startup step, created lazily by the synchronized getInstance, next to
 * static session fields. The constructor resets sessionCount to zero, and it runs only on the
 * first getInstance call.
 */
package syrazo.taximetter;

public class AppState {


    public static int sessionCount = 0;
    public static boolean sessionFlag = false;
    public static boolean debugFlag = false;

    private StartupStep state;

    private AppState() {
        // Initialize the state
        state = StartupStep.START;
        sessionCount = 0;

    }

    private static AppState instance;

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public StartupStep getState() {
        return state;
    }

    public void setState(StartupStep newState) {
        state = newState;
    }



    public enum StartupStep {
        START,BATTERY_QUERY_DONE,BGLOCATION_DONE, ALL_PERMISSIONS_DONE,
        FILEPERMSSION_DONE,WAITING_LOCATION_RESULT,READY
    }

}
