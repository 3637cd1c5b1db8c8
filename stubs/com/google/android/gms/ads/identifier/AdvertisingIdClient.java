// Stand-in for Google Play services' AdvertisingIdClient (not available to this build).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * The advertising id of this app install: a random UUID made on the first call and kept in
     * the app's preferences.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gms-advertising-id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            // Unlike Play services' advertising id, which every app on a device shares, this id
            // belongs to this app install alone.
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new Info(id);
    }
}
