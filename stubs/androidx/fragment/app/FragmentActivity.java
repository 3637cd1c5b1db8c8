// Stand-in for AndroidX's FragmentActivity (not available to this build).
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
