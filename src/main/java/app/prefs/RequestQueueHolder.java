package app.prefs;

import android.content.Context;

import c.n_2;
import c.o_2;

import d.m_2;

/**
 * One instance per process. The first caller's context is kept, and later context arguments are
 * ignored.
 */
public class RequestQueueHolder {
    private o_2 requestQueue;
    private static Context appContext;
    private static RequestQueueHolder instance;

    private RequestQueueHolder(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized RequestQueueHolder getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueHolder(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(n_2<T> request) {
        getRequestQueue().a(request);
    }

    public o_2 getRequestQueue() {
        if (requestQueue == null) {
            // Built lazily from the application context of the stored context.
            requestQueue = m_2.a(appContext.getApplicationContext());
        }
        return requestQueue;
    }

}
