/*
 * Holds one Volley RequestQueue for the whole process behind a lazily created singleton.
 * getInstance is synchronized, so concurrent first calls create a single instance. The constructor
 * builds the queue right away through getRequestQueue, and addToRequestQueue hands each request to
 * that queue.
 */
package app.prefs;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.Volley;

/**
 * One instance per process. The first caller's application context is kept, and later context arguments are
 * ignored.
 */
public class RequestQueueHolder {
    private RequestQueue requestQueue;
    /**
     * Static and set from the application context, not the caller's, so the queue does not hold on
     * to an activity.
     */
    private static Context appContext;
    private static RequestQueueHolder instance;

    private RequestQueueHolder(Context context) {
        appContext = context.getApplicationContext();
        requestQueue = getRequestQueue();
    }

    public static synchronized RequestQueueHolder getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueHolder(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public RequestQueue getRequestQueue() {
        // The constructor already fills the field, so this branch runs only during construction.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

}
