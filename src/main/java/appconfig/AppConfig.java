package appconfig;

/**
 * The app's configuration service, made once at start-up and registered in ServiceRegistry.
 */
public class AppConfig {

    private AppConfig() {
    }

    public static AppConfig create() {
        return new AppConfig();
    }
}
