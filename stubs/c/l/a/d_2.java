// Stand-in for AndroidX's FragmentActivity under its shrunk name (not available to this build).
package c.l.a;

import android.app.Activity;

public class d_2 extends Activity {
}
