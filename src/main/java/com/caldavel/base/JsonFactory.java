/*
 * Serializes objects to JSON text with one Gson shared by all callers through the singleton.
 */
package com.caldavel.base;

import com.google.gson.Gson;

public class JsonFactory {

    private static final JsonFactory instance = new JsonFactory();

    private final Gson gson = new Gson();

    public static JsonFactory getInstance() {
        return instance;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
