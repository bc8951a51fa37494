/*
 * Supplies a converter only for exactly String.class; any other type gets null, so RequestManager
 * tries the next factory.
 */
package com.weldenex.net;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

/**
 * 把 response.body() 返回的内容转换为 String
 */
public class StringConverterFactory extends Converter.ConverterFactory {

  @Override
  Converter responseConverterFor(final Type type) {
    if (String.class.equals(type)) {
      return StringConverter.INSTANCE;
    }
    return null;
  }

  final static class StringConverter implements Converter {

    final static StringConverter INSTANCE = new StringConverter();

    @Override
    public Object convert(final ResponseBody responseBody, Type type) throws IOException {
      return readString(responseBody, type);
    }

    public String readString(ResponseBody responseBody, Type type) throws IOException {
      // ResponseBody.string reads the whole body, decodes it with the content type's charset or
      // UTF-8, and closes it.
      return responseBody.string();
    }

  }

}
