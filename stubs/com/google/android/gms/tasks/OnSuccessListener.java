// Stand-in for Google Play services' OnSuccessListener (not available to this build).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
