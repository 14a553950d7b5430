// Stand-in for Google Play services vision (not served here): the detector type. detect(frame)
// gives what was found in the frame.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    public abstract SparseArray<T> detect(Frame frame);
}
