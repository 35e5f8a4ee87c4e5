package com.dalbedor.frontline.webapi;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Registered for every type of a response. It reads with a plain Gson of its own, because handing
 * the value back to the context would reach this deserializer again and never end.
 */
public class DefaultDeserializer implements JsonDeserializer<Object> {

    private final Gson gson = new Gson();

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return gson.fromJson(json, typeOfT);
    }
}
