/*
 * Background task that fetches icon bytes for each key in iconUrls whose URL is not blank, then
 * hands the collected key-to-bytes map to the usage store. Each download gets its own
 * IconSaveCallback, which writes into the shared icons map.
 */
package app.tracking;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class IconDownloadTask extends NamedAsyncTask<Object> {

    public final Map iconUrls;

    public IconDownloadTask(String taskName, Map iconUrls) {
        super(taskName);
        this.iconUrls = iconUrls;
    }

    @Override
    public Object runTask(final Context context) {
        try {
            final Map icons = new HashMap<>();
            for (Object o : iconUrls.keySet()) {
                // Keys and values must be strings. Any other type throws here, and the catch then
                // ends the whole loop with only a log line.
                String key = (String) o;
                String url = (String) iconUrls.get(key);
                if (url != null && !url.trim().isEmpty()) {
                    BackendApi.getInstance(context).downloadIconData(context, url,
                            new IconSaveCallback(this, context, icons, key));
                }
            }
            UsageCollector.Utils.insertPartnerAppIcons(context, icons);
        } catch (Exception ex) {
            Log.w("Pokemon", ex);
        }
        return null;
    }

}
