/*
 * Turns objects into JSON text and back through one static Gson that every call shares.
 */
package com.obtazo.swiftlink.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * JSON through one shared Gson; entities name their fields with @SerializedName.
 */
public class JsonConvert {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonArray(String json, Class<T> cls) {
        // Builds the runtime type List of cls so that Gson creates cls elements rather than
        // generic maps. The cast is unchecked because that Type carries no compile-time element
        // type.
        return (List<T>) GSON.fromJson(json, TypeToken.getParameterized(List.class, cls).getType());
    }
}
