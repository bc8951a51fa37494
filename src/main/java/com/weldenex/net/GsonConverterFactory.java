/*
 * Supplies one shared Gson-backed converter for every response type. The body is read whole as a
 * string and parsed into the requested type.
 */
package com.weldenex.net;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

/**
 * 使用Gson解析响应体的转换器工厂
 */
public class GsonConverterFactory extends Converter.ConverterFactory {
    /**
     * The type argument is ignored here. convert receives the target type instead, so one
     * converter instance serves all types.
     */
    @Override
    Converter<?> responseConverterFor(Type type) {

        return GsonResponseConverter.INSTANCE;

    }

    static class GsonResponseConverter implements Converter<Object> {
        static final GsonResponseConverter INSTANCE = new GsonResponseConverter();
        private Gson gson;
        GsonResponseConverter(){
            gson = new Gson();
        }
        @Override public Object convert(ResponseBody value,Type type) throws IOException {
            String str = value.string();
            return gson.fromJson(str,type);
        }
    }

}
