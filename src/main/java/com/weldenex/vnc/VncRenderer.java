/*
 * Base for renderers that turn RFB framebuffer updates into a bitmap shown by a VncCanvas.
 * Subclasses supply update processing, pixel access, rectangle copy and fill, region drawing, and
 * the drawable itself. The base creates that drawable once, on first use, and shares it between
 * invalidateRegion and applyToImageView. release recycles the bitmap and drops the pixel array and
 * the drawing canvas.
 */
package com.weldenex.vnc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Renders remote VNC framebuffer data
 */
abstract class VncRenderer {

    Bitmap bitmap;
    RfbConnection rfb;
    VncCanvas canvasView;
    /**
     * Created on first use by either invalidateRegion or applyToImageView, then reused by both.
     */
    private VncDrawable drawableCache;
    boolean running;
    int[] pixels;
    int width;
    int height;
    int bitmapWidth;
    int bitmapHeight;
    Canvas canvas;

    /**
     * The size is read from the connection's framebuffer dimensions once, at construction.
     */
    VncRenderer(RfbConnection rfb, VncCanvas canvas) {
        this.rfb = rfb;
        this.canvasView = canvas;
        this.width = this.rfb.framebufferWidth;
        this.height = this.rfb.framebufferHeight;
    }

    /**
     * Only clears the running flag. It holds the renderer's lock while doing so.
     */
    synchronized void stop() {
        running = false;
    }

    abstract void processUpdate(boolean incremental) throws IOException;

    abstract void finishFrame();

    abstract VncDrawable createDrawable();

    abstract int getPixelAt(int x, int y);

    abstract void setCursorPosition(int newX, int newY);

    abstract void copyRect(Rect srcRect, Rect dstRect, Paint paint);

    abstract void scrollRegion(int left, int top, int srcX, int srcY);

    abstract boolean fillRect(int left, int top, int width, int height);

    abstract void drawRegion(final int regionX, final int regionY, final int regionWidth,
                             final int regionHeight, final Paint paint);

    /**
     * Invalidates the drawable's region on the canvas view
     */
    final void invalidateRegion() {
        // Nothing is invalidated until the connection reports ready. Each time, the drawable's
        // offset is refreshed from the view before its dirty rectangle is invalidated.
        if (canvasView.connection.isReady()) {
            if (drawableCache == null) {
                drawableCache = createDrawable();
            }
            drawableCache.setOffset(canvasView.offsetX, canvasView.offsetY);
            canvasView.invalidate(drawableCache.dirtyRect);
        }
    }

    /**
     * Attaches the rendered drawable to the image view.
     */
    void applyToImageView(ImageView imageView) {
        if (drawableCache == null) {
            drawableCache = createDrawable();
        }
        imageView.setImageDrawable(drawableCache);
        imageView.invalidate();
    }

    void release() {
        // A bitmap that is already recycled is skipped, so repeated calls never recycle it twice.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        canvas = null;
        pixels = null;
    }
}
