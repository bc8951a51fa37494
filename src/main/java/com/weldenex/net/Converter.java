/*
 * Turns a ResponseBody into a T for a given Type; a factory returns a matching converter, or null
 * by default for types it does not support.
 */
package com.weldenex.net;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

public interface Converter<T> {
    T convert(ResponseBody response, Type type) throws IOException;

    abstract class ConverterFactory {
        Converter<?> responseConverterFor(Type type) {
            return null;
        }
    }
}
