/*
 * Decodes HTTP response bodies into Bitmaps: the factory returns its shared, stateless converter
 * only when the requested type is exactly Bitmap, and null for every other type.
 */
package com.weldenex.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.reflect.Type;

import okhttp3.ResponseBody;

public class BitmapConverterFactory extends Converter.ConverterFactory {

    @Override
    Converter<?> responseConverterFor(Type type) {
        if (Bitmap.class.equals(type)) {
            return BitmapConverter.INSTANCE;
        }
        return null;
    }

    static final class BitmapConverter implements Converter<Bitmap> {
        static final BitmapConverter INSTANCE = new BitmapConverter();

        @Override
        public Bitmap convert(ResponseBody response, Type type) {
            return decodeBitmap(response, type);
        }

        public Bitmap decodeBitmap(ResponseBody responseBody, Type type) {
            try {
                // decodeStream returns null when the bytes are not a decodable image; the finally
                // block closes the body in every case, including exceptions.
                return BitmapFactory.decodeStream(responseBody.byteStream());
            } finally {
                responseBody.close();
            }
        }
    }
}
