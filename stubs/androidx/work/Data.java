// Stand-in for androidx.work.Data (AndroidX WorkManager, not available here): the input values of
// a work request.
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public final class Data {
    public final Map<String, Object> values;

    public Data(Map<String, Object> values) {
        this.values = values;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static final class Builder {
        public final Map<String, Object> values = new HashMap<>();

        public Builder putBoolean(String key, boolean value) {
            values.put(key, value);
            return this;
        }

        /**
         * Has no size check, unlike the library, whose build throws IllegalStateException past its
         * 10 KB limit.
         */
        public Data build() {
            return new Data(new HashMap<>(values));
        }
    }
}
