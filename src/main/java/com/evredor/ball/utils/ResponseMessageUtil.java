/*
 * Loads the message texts once, when the class is first used, into a static Properties object;
 * each call to responseMessage wraps one lookup in the list shape that an error answer carries. A
 * missing resource file leaves the table empty, so every msg falls back to its key.
 */
package com.evredor.ball.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Builds the error data of a code 103 answer from the texts in i18n/messages.properties.
 */
public class ResponseMessageUtil {
    /**
     * An IOException during this static initialisation becomes an IllegalStateException, which
     * surfaces as ExceptionInInitializerError and leaves the class unusable.
     */
    private static final Properties MESSAGES = load();

    /**
     * A new, mutable list with one entry {field, key, msg}: field names the request parameter
     * at fault ("" when none), msg is the text for key, or the key itself when it has no text.
     * Callers may add to or replace entries of the returned map.
     */
    public static List<Map<String, Object>> responseMessage(String field, String key) {
        // LinkedHashMap keeps field, key and msg in that order when the map is serialised.
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("field", field);
        item.put("key", key);
        item.put("msg", MESSAGES.getProperty(key, key));
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    private static Properties load() {
        Properties props = new Properties();
        try (InputStream in = ResponseMessageUtil.class.getClassLoader().getResourceAsStream("i18n/messages.properties")) {
            if (in != null) {
                // The UTF-8 reader lets the file hold non-Latin text directly, where
                // Properties.load(InputStream) would read it as ISO-8859-1.
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read i18n/messages.properties", e);
        }
        return props;
    }
}
