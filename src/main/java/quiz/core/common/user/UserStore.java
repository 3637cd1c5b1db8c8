/*
 * Gives native code the user id written by the Dart side, read from the same file and key that the
 * plugin uses.
 */
package quiz.core.common.user;

import android.content.Context;

/**
 * The user the Dart side signed in. Dart keeps it with the shared_preferences plugin, which writes
 * the "FlutterSharedPreferences" file with keys prefixed "flutter." and Dart ints as longs.
 */
public final class UserStore {
    private UserStore() {
    }

    /** The stored user id, or 0 when none is stored. */
    public static int getUserId(Context context) {
        // The stored long is narrowed to int, so a value outside the int range wraps; for example,
        // 4294967297 becomes 1.
        return (int) context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getLong("flutter.userId", 0);
    }
}
