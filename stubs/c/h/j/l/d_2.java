// Stand-in for the shrunk AndroidX RoundedBitmapDrawableFactory (c.h.j.l.d_2), which cannot be had
// here.
package c.h.j.l;

import android.content.res.Resources;
import android.graphics.Bitmap;

public final class d_2 {
    /** Makes a rounded drawable of the bitmap (null gives an empty one). */
    public static c_2 a(Resources resources, Bitmap bitmap) {
        return new c_2(bitmap);
    }
}
