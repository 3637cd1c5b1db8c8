/*
 * Response handler for one icon download; it stores the returned bytes under its key in the map it
 * shares with IconDownloadTask.
 */
package app.tracking;

import android.content.Context;
import android.util.Log;

import app.core.network.RequestError;

import java.util.Map;

public class IconSaveCallback extends BackendResponseHandler {

    public final Map icons;
    public final String key;

    public IconSaveCallback(IconDownloadTask caller, Context context, Map icons, String key) {
        super(context);
        this.icons = icons;
        this.key = key;
    }

    @Override
    public void onResponse(byte[] response) {
        // A null body, or an error, leaves the key absent, so consumers see a missing icon rather
        // than an empty entry.
        if (response != null) {
            icons.put(key, response);
        }
    }

    @Override
    public void onError(RequestError error) {
        Log.e("Privonor", "getAndSaveIcons onError: ", error);
    }

}
