/*
 * Chainable map of log fields: put returns this, a repeated key replaces the earlier value, and
 * getValues returns the live map.
 */
package privonor.sdk.client;

import java.util.HashMap;

public class ParamMap {
    public final HashMap<String, Object> values = new HashMap<>();

    public ParamMap put(String key, Object val) {
        values.put(key, val);
        return this;
    }

    public HashMap<String, Object> getValues() {
        return values;
    }
}
