/*
 * Stand-in for the barcode scanner's camera screen (com.google.zxing.client.android.CaptureActivity
 * of the scanner library the app embeds). There is no camera here: it decodes a QR code picture
 * from a file with zxing core instead.
 *
 * Where the picture comes from: the file path in the intent extra "imagePath"; when the intent has
 * none (the app starts this screen without extras), the path in the Java system property
 * "capture.image" (e.g. -Dcapture.image=/path/to/qr.png). Any format BitmapFactory reads.
 *
 * When the picture holds a QR code it starts ScanQRSuccessActivity, otherwise (no path, no file,
 * no QR code) ScanQRFailedActivity, and finishes. Neither screen reads an extra, so the decoded
 * text goes nowhere further (the confirmation call sends only the user's credentials).
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.weldenex.activity.ScanQRFailedActivity;
import com.weldenex.activity.ScanQRSuccessActivity;

public class CaptureActivity extends Activity {

    public static final String EXTRA_IMAGE_PATH = "imagePath";
    public static final String IMAGE_PATH_PROPERTY = "capture.image";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        if (path == null) {
            path = System.getProperty(IMAGE_PATH_PROPERTY);
        }
        String text = path == null ? null : decode(path);
        // zxing's own capture screen, when started for a result, hands the decoded text back to
        // its caller with setResult. This one never calls setResult.
        startActivity(new Intent(this,
                text != null ? ScanQRSuccessActivity.class : ScanQRFailedActivity.class));
        finish();
    }

    /** The text of the QR code in the picture at path, or null. */
    private static String decode(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new QRCodeReader().decode(image).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
