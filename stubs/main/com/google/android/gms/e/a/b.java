// Stand-in for Google Play services vision (not served here): the barcode detector type under the
// name the app's code uses. a(frame) gives the barcodes found in the frame.
package com.google.android.gms.e.a;

import android.util.SparseArray;

public abstract class b {
    public abstract SparseArray<a> a(com.google.android.gms.e.b frame);
}
