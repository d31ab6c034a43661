package registry;

import java.util.HashMap;
import java.util.Map;

/**
 * One registry for the process: services registered at start-up, kept by their class. A service
 * registered again under the same class replaces the earlier one.
 */
public class ServiceRegistry {

    private static final ServiceRegistry instance = new ServiceRegistry();

    private final Map<Class<?>, Object> services = new HashMap<>();

    private ServiceRegistry() {
    }

    public static ServiceRegistry getInstance() {
        return instance;
    }

    public synchronized void register(Object service) {
        services.put(service.getClass(), service);
    }
}
