/*
 * Wraps one shared, preconfigured Jackson ObjectMapper for turning objects into JSON text and
 * back. Parse and write errors reach the caller as JsonProcessingException.
 */
package com.evredor.ball.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.List;

public class JsonUtil {

    /**
     * Unknown properties in incoming JSON are ignored, since channel responses carry more fields
     * than the DTOs declare; an object without properties is written as {}.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static String toJson(Object obj) throws JsonProcessingException {
        return MAPPER.writeValueAsString(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) throws JsonProcessingException {
        // A JSON null literal gives null; text of the wrong shape throws instead of giving a
        // partial object.
        return MAPPER.readValue(json, clazz);
    }

    /**
     * Reads a JSON array into a list whose elements are of the given class.
     */
    public static <T> List<T> fromJsonToList(String json, Class<T> clazz) throws JsonProcessingException {
        // The element type is built explicitly because List<T>.class cannot carry T; without it
        // the elements would come back as maps.
        JavaType type = MAPPER.getTypeFactory().constructCollectionType(List.class, clazz);
        return MAPPER.readValue(json, type);
    }
}
