// Stand-in for the AdGem SDK's com.adgem.android.AdGem (the ad SDK cannot be had here).
package com.adgem.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** The offer wall: ready once a player with an id is set; callbacks hear each state on the main thread. */
public class AdGem {
    private static final AdGem instance = new AdGem();

    public PlayerMetadata player;
    private final List<OfferWallCallback> callbacks = new ArrayList<>();

    public static AdGem get() {
        return instance;
    }

    public void setPlayerMetaData(PlayerMetadata metadata) {
        player = metadata;
        new Handler(Looper.getMainLooper()).post(() -> {
            int state = isOfferWallReady() ? OfferWallCallback.STATE_READY : OfferWallCallback.STATE_NEEDS_PLAYER;
            new ArrayList<>(callbacks).forEach(c -> c.onOfferWallStateChanged(state));
        });
    }

    public void registerOfferWallCallback(OfferWallCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterOfferWallCallback(OfferWallCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isOfferWallReady() {
        return player != null && player.id != null && !player.id.isEmpty();
    }

    /** Opens the wall for the player (an activity intent with the player id). */
    public void showOfferWall(Context context) {
        context.startActivity(new Intent().setClassName(context, "com.adgem.android.OfferWallActivity")
                .putExtra("playerId", player.id));
    }
}
