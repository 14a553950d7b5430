// Stand-in for Android's PDF writer, android.graphics.pdf.PdfDocument (the base of
// android.print.pdf.PrintedPdfDocument), whose native Skia back end Robolectric does not have
// (startPage throws "document is closed!"). Each page gets a Canvas drawn onto a white bitmap of
// the page's size in points (2 pixels a point); writeTo hands the finished pages to Apache PDFBox,
// which writes a real PDF with one page of the same size per page, showing that bitmap.
// Registered for the tests and the start in src/test/resources/robolectric.properties.
package com.jaltenix.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    static final int SCALE = 2;

    private final List<PdfDocument.PageInfo> pages = new ArrayList<PdfDocument.PageInfo>();
    private final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    private PdfDocument.Page current;
    private Bitmap currentBitmap;
    private boolean closed;

    private void throwIfClosed() {
        if (closed) throw new IllegalStateException("document is closed!");
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        throwIfClosed();
        if (current != null) throw new IllegalStateException("Previous page not finished!");
        final int width = info.getPageWidth(), height = info.getPageHeight();
        currentBitmap = Bitmap.createBitmap(width * SCALE, height * SCALE, Bitmap.Config.ARGB_8888);
        currentBitmap.eraseColor(Color.WHITE);
        // Like the PDF canvas: sized in points, origin and clip at the content rectangle.
        Canvas canvas = new Canvas(currentBitmap) {
            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }
        };
        canvas.scale(SCALE, SCALE);
        Rect content = info.getContentRect();
        canvas.clipRect(content);
        canvas.translate(content.left, content.top);
        try {
            Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            page.setAccessible(true);
            current = page.newInstance(canvas, info);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page == null) throw new IllegalArgumentException("page cannot be null");
        if (page != current) throw new IllegalStateException("invalid page");
        pages.add(page.getInfo());
        bitmaps.add(currentBitmap);
        // current is cleared but Page.finish is never called, so the page's canvas stays usable
        // here. On Android, finishPage releases it and getCanvas then returns null.
        current = null;
    }

    @Implementation
    protected void writeTo(final OutputStream out) throws IOException {
        throwIfClosed();
        if (out == null) throw new IllegalArgumentException("out cannot be null!");
        // Each page is written as one bitmap image at 2 pixels a point, unlike Android's writer,
        // which records the drawing as PDF graphics and text, so no text can be extracted from
        // this file.
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages.size(); i++) {
                Bitmap bitmap = bitmaps.get(i);
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, pixels, 0, w);
                PDPage page = new PDPage(new PDRectangle(pages.get(i).getPageWidth(), pages.get(i).getPageHeight()));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0,
                            page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
                }
            }
            // The caller's stream stays open, as with the real writer.
            document.save(new FilterOutputStream(out) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            });
        }
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void close() {
        closed = true;
        bitmaps.clear();
        current = null;
    }
}
