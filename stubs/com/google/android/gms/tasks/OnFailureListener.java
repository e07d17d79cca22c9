// Stand-in for Google Play services' OnFailureListener (served only as an AAR).
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
