/*
 * Builds a one-entry HashMap that callers may extend; the order of later keys is not kept.
 */
package com.evredor.ball.utils;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {

    /**
     * A mutable map holding one entry, so callers can put more entries into it.
     */
    public static Map<String, Object> newMap(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
