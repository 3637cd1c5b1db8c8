// Stand-in for Google Play services' OnFailureListener (not available to this build).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
