// Stand-in for Firebase Installations (com.google.firebase:firebase-installations), whose
// installation ids and auth tokens come from Google's installations server, which can't be reached
// here. This device makes them itself: an id drawn once and kept in the app's preferences, and an
// auth token for it that lasts a week, drawn again when it has run out or a refresh is asked for.
// Firebase Cloud Messaging asks for both when it fetches a push token.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.internal.FidListener;
import com.google.firebase.installations.internal.FidListenerHandle;

import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

public class FirebaseInstallations implements FirebaseInstallationsApi {

    private static final long TOKEN_LIFETIME = TimeUnit.DAYS.toMillis(7);

    private final SharedPreferences store;
    private final Set<FidListener> listeners = new CopyOnWriteArraySet<>();

    FirebaseInstallations(FirebaseApp app) {
        store = app.getApplicationContext().getSharedPreferences(
                "com.google.firebase.installations." + app.getPersistenceKey(), Context.MODE_PRIVATE);
    }

    public static FirebaseInstallations getInstance(FirebaseApp app) {
        return (FirebaseInstallations) app.get(FirebaseInstallationsApi.class);
    }

    @Override
    public synchronized Task<String> getId() {
        String fid = store.getString("fid", null);
        if (fid == null) {
            fid = draw();
            store.edit().putString("fid", fid).apply();
            for (FidListener listener : listeners) {
                listener.onFidChanged(fid);
            }
        }
        return Tasks.forResult(fid);
    }

    @Override
    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        getId();
        long now = System.currentTimeMillis();
        if (forceRefresh || now >= store.getLong("tokenExpires", 0)) {
            store.edit().putString("token", draw()).putLong("tokenCreated", now)
                    .putLong("tokenExpires", now + TOKEN_LIFETIME).apply();
        }
        return Tasks.forResult(InstallationTokenResult.builder()
                .setToken(store.getString("token", null))
                .setTokenCreationTimestamp(store.getLong("tokenCreated", 0))
                .setTokenExpirationTimestamp(store.getLong("tokenExpires", 0))
                .build());
    }

    @Override
    public synchronized Task<Void> delete() {
        store.edit().clear().apply();
        return Tasks.forResult(null);
    }

    @Override
    public FidListenerHandle registerFidListener(FidListener listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    /** 16 random bytes, URL-safe base64 (22 characters, as the server's ids are). */
    private static String draw() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
