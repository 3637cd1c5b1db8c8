/*
 * Wraps one SharedPreferences file behind typed reads, batched writes and a timestamp lock. Every
 * access opens the file through store(), which also sets initState. Reads go through get or
 * getValues and then convert. Writes collect in an Editor and land with one apply, and Lock uses
 * both to keep a timestamp under its key. Because reads convert rather than cast, the type a value
 * is read as need not match the type it was written as.
 */
package io.privonor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's key-value store: one private SharedPreferences file of the app. Values are read back
 * converted to the type asked for, so an int stored by a config can be read as a long; doubles,
 * which SharedPreferences cannot hold, are stored as strings.
 */
public final class SharedPreferencesProvider {
    /**
     * 0 until the store was first opened in this process, 1 afterwards.
     */
    public static int initState;

    public static SharedPreferences store(Context context) {
        // Set on every call, not only the first.
        initState = 1;
        return context.getSharedPreferences("privonor_sdk", Context.MODE_PRIVATE);
    }

    /**
     * A key to read with getValues, with the type its value is read as: "boolean", "string",
     * "int", "long", "float" or "double".
     */
    public static final class Key {
        public final String name;
        /**
         * Must be one of the listed names, since convert returns null for any other.
         */
        public final String type;

        public Key(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * The values of the keys read together by getValues. An absent key, or a value that cannot be
     * read as the type asked for, gives the default.
     */
    public static final class Values {
        /**
         * Holds only the keys whose value converted. The getters convert again, so a key loaded as
         * "int" with value 7 still gives 7L from getLong.
         */
        public final Map<String, Object> values;

        public Values(Map<String, Object> values) {
            this.values = values;
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            Object value = convert(values.get(key), "boolean");
            return value != null ? (Boolean) value : defaultValue;
        }

        public String getString(String key, String defaultValue) {
            Object value = convert(values.get(key), "string");
            return value != null ? (String) value : defaultValue;
        }

        public int getInt(String key, int defaultValue) {
            Object value = convert(values.get(key), "int");
            // The cast holds because convert with "int" returns an Integer, and each getter here
            // pairs its cast with its type the same way.
            return value != null ? (Integer) value : defaultValue;
        }

        public long getLong(String key, long defaultValue) {
            Object value = convert(values.get(key), "long");
            return value != null ? (Long) value : defaultValue;
        }
    }

    /**
     * Collects changes and writes them all at once with apply. A null value, or remove, deletes
     * the key; of several changes to one key the last one wins.
     */
    public static final class Editor {
        /**
         * Nothing is written until apply, and the map is not cleared afterwards, so applying the
         * same Editor again rewrites the same changes.
         */
        public final Map<String, Object> changes = new HashMap<>();

        public void put(String key, Object value) {
            changes.put(key, value);
        }

        public void putString(String key, String value) {
            put(key, value);
        }

        public void putBoolean(String key, Boolean value) {
            put(key, value);
        }

        public void putInt(String key, Integer value) {
            put(key, value);
        }

        public void putLong(String key, Long value) {
            put(key, value);
        }

        public void putFloat(String key, Float value) {
            put(key, value);
        }

        public void putDouble(String key, Double value) {
            put(key, value);
        }

        public void remove(String key) {
            put(key, null);
        }

        /**
         * Dispatches on runtime type. Boolean, Integer, Long and Float keep their native types,
         * and anything else, Double included, is written as String.valueOf text: 1.5 becomes
         * "1.5", which convert reads back as 1.5 with "double".
         */
        public void apply(Context context) {
            SharedPreferences.Editor editor = store(context).edit();
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                String key = change.getKey();
                Object value = change.getValue();
                if (value == null) {
                    editor.remove(key);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else {
                    editor.putString(key, String.valueOf(value));
                }
            }
            // One apply for all changes. SharedPreferences updates its in-memory copy at once and
            // writes to disk in the background, so a read right after sees the change.
            editor.apply();
        }
    }

    /**
     * A lock held in the store under its key, holding the time it was taken. Taken by acquireLock
     * and given back by release.
     */
    public static final class Lock {
        public final String key;
        public final long acquiredAt;

        public Lock(String key, long acquiredAt) {
            this.key = key;
            this.acquiredAt = acquiredAt;
        }

        /**
         * Removes the key only while it still holds this lock's time, so a lock taken over after
         * its timeout is not given back by its former holder.
         */
        public void release(Context context) {
            // Same monitor as the static synchronized acquireLock, so within this process the
            // check and the remove cannot interleave with a take-over.
            synchronized (SharedPreferencesProvider.class) {
                // getLong returns a boxed Long, and == against the long field unboxes it and
                // compares values. An absent key reads as 0.
                if (getLong(context, key, 0L) == acquiredAt) {
                    Editor editor = new Editor();
                    editor.remove(key);
                    editor.apply(context);
                }
            }
        }
    }

    /**
     * Takes the lock stored under key, or returns null while another holder took it less than
     * timeoutMillis ago. An older lock counts as abandoned and is taken over.
     */
    public static synchronized Lock acquireLock(Context context, String key, long timeoutMillis) {
        long now = System.currentTimeMillis();
        long heldSince = getLong(context, key, 0L);
        // For example, with timeoutMillis 60000, a time stored 30000 ms ago gives 30000 < 60000
        // and null, while one stored 90000 ms ago is taken over. A stored 0 means free. A time
        // ahead of now gives a negative difference and counts as held.
        if (heldSince != 0L && now - heldSince < timeoutMillis) {
            return null;
        }
        Editor editor = new Editor();
        editor.putLong(key, now);
        editor.apply(context);
        // The Lock keeps exactly the stored value, which release compares against later.
        return new Lock(key, now);
    }

    /**
     * Converts a stored value to the type named as in Key; null when absent or not convertible.
     * Numbers are read from numbers and from numeric strings.
     */
    public static Object convert(Object value, String type) {
        // Any non-null value reads as a string through String.valueOf, so a stored int 7 gives
        // "7".
        if (value == null || "string".equals(type)) {
            return value == null ? null : String.valueOf(value);
        }
        if ("boolean".equals(type)) {
            // Only a stored Boolean converts; the string "true" gives null.
            return value instanceof Boolean ? value : null;
        }
        BigDecimal number;
        try {
            // Parsing the text form accepts stored numbers and numeric strings alike. Text such as
            // "abc" or "NaN" throws here and gives null.
            number = new BigDecimal(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
        switch (type) {
            case "int":
                // Narrowing truncates fractions, so "1.9" gives 1, and keeps only the low bits
                // past the range, so 3000000000 read as int gives -1294967296.
                return number.intValue();
            case "long":
                return number.longValue();
            case "float":
                return number.floatValue();
            case "double":
                return number.doubleValue();
            default:
                // An unknown type name gives null, which callers treat as absent.
                return null;
        }
    }

    public static Values getValues(Context context, Key... keys) {
        // Every key is read from this one map.
        Map<String, ?> all = store(context).getAll();
        Map<String, Object> values = new HashMap<>();
        for (Key key : keys) {
            Object value = convert(all.get(key.name), key.type);
            if (value != null) {
                values.put(key.name, value);
            }
        }
        return new Values(values);
    }

    public static Object get(Context context, String key, String type) {
        // Reads the whole map so that the value can be converted whatever type it was stored as.
        // The typed getters below all pass through here.
        return convert(store(context).getAll().get(key), type);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        Object value = get(context, key, "boolean");
        return value != null ? (Boolean) value : defaultValue;
    }

    public static String getString(Context context, String key, String defaultValue) {
        Object value = get(context, key, "string");
        return value != null ? (String) value : defaultValue;
    }

    public static int getInt(Context context, String key, int defaultValue) {
        Object value = get(context, key, "int");
        return value != null ? (Integer) value : defaultValue;
    }

    /**
     * Unlike the other getters, this one returns a boxed Long; the default is boxed when the key
     * is absent or not numeric.
     */
    public static Long getLong(Context context, String key, long defaultValue) {
        Object value = get(context, key, "long");
        return value != null ? (Long) value : defaultValue;
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        Object value = get(context, key, "float");
        return value != null ? (Float) value : defaultValue;
    }

    /**
     * Every stored entry with its value as a string.
     */
    public static HashMap<String, String> getAll(Context context) {
        HashMap<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : store(context).getAll().entrySet()) {
            // Every value passes through String.valueOf, so a Long and a Double stored as text
            // both come back as plain text.
            all.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return all;
    }
}
