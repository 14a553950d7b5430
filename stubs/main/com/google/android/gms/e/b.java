// Stand-in for Google Play services vision (not served here): the frame handed to a detector,
// under the name the app's code uses, with its builder a.
package com.google.android.gms.e;

import android.graphics.Bitmap;

public class b {
    private final Bitmap bitmap;

    b(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class a {
        private Bitmap bitmap;

        /** Sets the frame's image. */
        public a a(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        /** Builds the frame. */
        public b a() {
            return new b(bitmap);
        }
    }
}
