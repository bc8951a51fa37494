/*
 * Wraps one shared Gson instance that turns objects into JSON and back, including JSON arrays into
 * typed lists.
 */
package com.weldenex.net;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

public class GsonHelper {
    private Gson gson;
    private GsonHelper(){
        gson = new Gson();
    }
    private static class GsonHelperHolder{
        private static final GsonHelper INSTANCE = new GsonHelper();
    }
    public static GsonHelper getInstance(){
        return GsonHelperHolder.INSTANCE;
    }
    public String toJson(Object object){
        return gson.toJson(object);
    }

    public <T>T fromJson(Class<T> type,String json){
        return gson.fromJson(json,type);
    }

    /**
     * 把json转化成list
     */
    public <T> List<T> fromJsonList(String json, final Class<T> clazz)

    {

        // Describes LinkedList<clazz> so Gson builds each element as clazz instead of a generic
        // map. Example: fromJsonList("[{...}]", User.class) returns a LinkedList of User.
        ParameterizedType type = new ParameterizedType() {

            @Override

            public Type[] getActualTypeArguments() {

                return new Type[] { clazz };

            }



            @Override

            public Type getOwnerType() {

                // Null because LinkedList is a top-level class.
                return null;

            }



            @Override

            public Type getRawType() {

                return LinkedList.class;

            }



        };

        return gson.fromJson(json, type);

    }
}
