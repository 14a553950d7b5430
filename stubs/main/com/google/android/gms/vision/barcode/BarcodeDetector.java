// Stand-in for Google Play services vision's BarcodeDetector (not served here). It does the real
// work with the served ZXing decoder: the frame's bitmap is decoded for the asked EAN formats.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {
    private final int formats;

    BarcodeDetector(int formats) {
        this.formats = formats;
    }

    public boolean isOperational() {
        return true;
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<Barcode>();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null) return found;
        List<BarcodeFormat> wanted = new ArrayList<BarcodeFormat>();
        if ((formats & Barcode.EAN_13) != 0) wanted.add(BarcodeFormat.EAN_13);
        if ((formats & Barcode.EAN_8) != 0) wanted.add(BarcodeFormat.EAN_8);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            int format = result.getBarcodeFormat() == BarcodeFormat.EAN_8 ? Barcode.EAN_8 : Barcode.EAN_13;
            found.put(0, new Barcode(format, result.getText()));
        } catch (NotFoundException e) {
            // No barcode in this frame.
        }
        return found;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
