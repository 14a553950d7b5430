// Stand-in for Google Play services vision (not served here): one detected barcode, under the
// name the app's code uses; b is its value.
package com.google.android.gms.e.a;

public class a {
    public final int a;
    public final String b;

    public a(int format, String value) {
        this.a = format;
        this.b = value;
    }
}
