/*
 * Shows a camera preview and scans its frames for a barcode. The first hit goes to a HomeScreen on
 * the fragment stack, and then this fragment pops itself. onCreateView opens the camera on a
 * background thread through CameraOpener and hands it to setCamera on the UI thread. setCamera
 * sets size, format and focus and sends frames to onPreviewFrame. Frames are ignored until
 * scanning is set 1000 ms after the open. After that, each frame is decoded to an ARGB bitmap and
 * passed to the detector. onDestroyView releases the camera.
 */
package com.jaltenix.pocket;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BarcodeScannerFragment extends BaseFragment implements Camera.PreviewCallback, SurfaceHolder.Callback
{
    /**
     * Must be set with setDetector before scanning starts, because onPreviewFrame calls it without
     * a null check.
     */
    Detector<Barcode> barcodeDetector;

    /**
     * The widest supported size, picked in setCamera and used both to configure the camera and to
     * decode frames.
     */
    Camera.Size previewSize;
    /**
     * RGB_565 when the camera supports it, NV21 otherwise.
     */
    int previewFormat;
    Camera camera;
    /**
     * Holds the camera between the background open and the handover to setCamera on the UI thread.
     */
    CameraOpener cameraOpener;

    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;

    /**
     * Set 1000 ms after a successful open and never cleared here. Frames are processed until a
     * barcode is found and the preview callback is removed.
     */
    boolean scanning;

    /**
     * Integer approximation, with u and v already centred on zero. Each channel is clamped to
     * 0..255 and packed as opaque ARGB. For y = 128 and u = v = 0, all three channels are 128,
     * giving 0xff808080.
     */
    private static int yuvToRgb(int y, int u, int v)
    {
        int b = v + y;
        int g = y - (int) (0.344f * u + 0.714f * v);
        int r = y + u;

        b = b > 255 ? 255 : (b < 0 ? 0 : b);
        g = g > 255 ? 255 : (g < 0 ? 0 : g);
        r = r > 255 ? 255 : (r < 0 ? 0 : r);

        return r << 16 | 0xff000000 | g << 8 | b;
    }

    /**
     * Reads width*height luma bytes followed by interleaved chroma pairs, one pair per 2x2 block.
     * It writes one packed pixel per luma sample into rgb, which must hold width*height entries.
     * Width and height need to be even.
     */
    static void decodeYuv420(int[] rgb, byte[] yuv420sp, int width, int height)
    {
        final int frameSize = width * height;
        int yp = 0;
        int uvp = 0;

        // Each step converts a 2x2 block of luma samples sharing one chroma pair
        while (yp < frameSize)
        {
            int y1 = yuv420sp[yp] & 0xff;
            int y2 = yuv420sp[yp + 1] & 0xff;
            int y3 = yuv420sp[yp + width] & 0xff;
            int y4 = yuv420sp[yp + width + 1] & 0xff;

            // Chroma bytes are stored offset by 128; subtracting it gives a signed value in
            // -128..127.
            int u = (yuv420sp[frameSize + uvp] & 0xff) - 128;
            int v = (yuv420sp[frameSize + uvp + 1] & 0xff) - 128;

            rgb[yp] = yuvToRgb(y1, u, v);
            rgb[yp + 1] = yuvToRgb(y2, u, v);
            rgb[width + yp] = yuvToRgb(y3, u, v);
            rgb[width + yp + 1] = yuvToRgb(y4, u, v);

            // At the end of a row, skip the following row, which is already filled
            if (yp != 0 && (yp + 2) % width == 0) {
                yp += width;
            }

            yp += 2;
            uvp += 2;
        }
    }

    /**
     * Expects two bytes per pixel, low byte first, with 5 bits of red, 6 of green and 5 of blue;
     * each channel is widened to 8 bits.
     */
    static void decodeRgb565(int[] rgb, byte[] rgb565)
    {
        for (int i = 0; i < rgb.length; i++) {
            int pixel = (rgb565[2 * i] & 0xff) | (rgb565[2 * i + 1] & 0xff) << 8;
            // For the bytes 0x00 and 0xF8, the pixel is 0xF800. That gives red 0xF8 with zero
            // green and blue, so the result is 0xfff80000.
            rgb[i] = 0xff000000 | (pixel & 0xf800) << 8 | (pixel & 0x7e0) << 5 | (pixel & 0x1f) << 3;
        }
    }

    /**
     * Opens the camera off the UI thread and keeps it until setCamera takes it over or release()
     * drops it.
     */
    class CameraOpener {
        Camera camera;

        void release() {
            // setCamera(null) first stops and releases the camera the fragment is using; then the
            // opener's own handle is released and cleared.
            setCamera(null);
            if (this.camera != null) {
                this.camera.setPreviewCallback(null);
                this.camera.setAutoFocusMoveCallback(null);
                this.camera.release();
                this.camera = null;
            }
        }

        boolean open(int index) {
            try {
                // Any camera from an earlier open is released first. Failures of Camera.open are
                // caught and reported as false, so the caller skips setCamera.
                release();
                this.camera = Camera.open(index);
                if (this.camera != null) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Detaches both callbacks before releasing, so no frame or focus event reaches this fragment
     * afterwards.
     */
    private void releaseCamera() {
        if (this.camera != null) {
            this.camera.setPreviewCallback(null);
            this.camera.setAutoFocusMoveCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    public void setCamera(Camera camera) {
        // Passing the current camera does nothing; passing null only releases it.
        if (this.camera == camera) {
            return;
        }
        releaseCamera();
        this.camera = camera;
        if (camera != null) {
            getView().requestLayout();

            Camera.Parameters params = camera.getParameters();
            List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
            // Sorts the supported sizes in place, widest first, so index 0 is the widest. For
            // example, widths 640, 1920 and 1280 become 1920, 1280 and 640.
            Collections.sort(previewSizes, new Comparator() {
                public int compareSizes(Camera.Size s1, Camera.Size s2) {
                    return s2.width - s1.width;
                }

                @Override
                public int compare(Object v1, Object v2) {
                    return compareSizes((Camera.Size) v1, (Camera.Size) v2);
                }
            });
            this.previewSize = previewSizes.get(0);
            // NV21 frames are converted by decodeYuv420 and RGB_565 frames by decodeRgb565 in
            // onPreviewFrame.
            if (params.getSupportedPreviewFormats().contains(ImageFormat.RGB_565)) {
                this.previewFormat = ImageFormat.RGB_565;
            } else {
                this.previewFormat = ImageFormat.NV21;
            }
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                // Each time a continuous focus move ends, an explicit autofocus is started with no
                // result callback.
                camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                    @Override
                    public void onAutoFocusMoving(boolean start, Camera camera) {
                        if (!start) {
                            camera.autoFocus(null);
                        }
                    }
                });
            }

            params.setPreviewFormat(this.previewFormat);
            params.setPreviewSize(this.previewSize.width, this.previewSize.height);
            getView().requestLayout();

            camera.setParameters(params);
            try {
                // Rotates only the on-screen preview by 90 degrees; frames passed to
                // onPreviewFrame keep the camera's orientation.
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // From here on, every preview frame reaches onPreviewFrame on this fragment.
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void setDetector(Detector<Barcode> detector) {
        this.barcodeDetector = detector;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.barcode_screen;
    }

    public boolean isScanning() {
        return this.scanning;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AccountManager.getInstance().sendScreen("Scanner un code barre");

        final View view = super.onCreateView(inflater, container, savedInstanceState);
        setSurfaceView((SurfaceView)view.findViewById(R.id.surfaceView));
        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Setup the cameraOpener and start preview.
        this.cameraOpener = new CameraOpener();
        // setCamera is posted back to the UI thread. Scanning starts 1000 ms later, so frames
        // from the first second are dropped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the open fails, nothing is posted, so scanning stays false and no frame is
                // ever processed.
                if (cameraOpener.open(Camera.CameraInfo.CAMERA_FACING_BACK)) {
                    getNavigationController().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Left before the camera was open: onDestroyView found none to release.
                            if (getView() != view) {
                                cameraOpener.release();
                                return;
                            }
                            setCamera(cameraOpener.camera);
                        }
                    });
                    // Posted from the background thread onto the view's queue.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setScanning(true);
                        }
                    }, 1000);
                }
            }
        }).start();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops and releases the camera and clears the field.
        setCamera(null);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!isScanning()) {
            return;
        }

        Bitmap bitmap = null;
        // RGB_565 frames are raw pixels, not a compressed image.
        if (previewFormat == ImageFormat.JPEG) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        else {
            // One packed int per preview pixel; for example, 1920x1080 gives 2,073,600 ints per
            // frame.
            int[] pixels = new int[this.previewSize.width * this.previewSize.height];
            if (previewFormat == ImageFormat.RGB_565)
                decodeRgb565(pixels, data);
            else
                decodeYuv420(pixels, data, this.previewSize.width, this.previewSize.height);
            bitmap = Bitmap.createBitmap(pixels, this.previewSize.width, this.previewSize.height, Bitmap.Config.ARGB_8888);
        }
        if (bitmap == null) {
            return;
        }

        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        SparseArray<Barcode> barcodes = this.barcodeDetector.detect(frame);
        // Both callbacks are removed before navigating, so later frames and focus moves no longer
        // reach this fragment.
        if (barcodes.size() > 0) {
            camera.setAutoFocusMoveCallback(null);
            camera.setPreviewCallback(null);

            Barcode barcode = barcodes.valueAt(0);
            HomeScreen homeScreen = null;
            // Keeps the last HomeScreen found in the stack's iteration order. If there is none,
            // the barcode is dropped but the scanner still closes.
            for (BaseFragment fragment : getNavigationController().getFragmentStack()) {
                if (fragment instanceof HomeScreen) {
                    homeScreen = (HomeScreen) fragment;
                }
            }
            if (homeScreen != null) {
                homeScreen.setPendingReference(barcode.rawValue);
            }
            getNavigationController().popCurrentFragment();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        // The camera is opened on a background thread and may not be set yet.
        if (camera != null) {
            // Reapplies the chosen size, the rotation and the display surface, then restarts the
            // preview on the changed surface.
            Camera.Parameters params = this.camera.getParameters();
            params.setPreviewSize(this.previewSize.width, this.previewSize.height);
            getView().requestLayout();

            this.camera.setParameters(params);
            try {
                this.camera.setDisplayOrientation(90);
                this.camera.setPreviewDisplay(this.surfaceHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.camera.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only stops the preview; the camera stays open until onDestroyView.
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
