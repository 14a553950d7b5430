// Stand-in for Google Play services vision (not served here): one detected barcode, its format
// and its value.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;

    public final int format;
    public final String rawValue;

    public Barcode(int format, String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
    }
}
