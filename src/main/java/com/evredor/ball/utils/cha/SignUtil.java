/*
 * Turns a parameter map into canonical text for signing. Every method first copies the map into a
 * TreeMap, so the order of the caller's map never affects the result. The two-argument sortData
 * reuses the one-argument form, and sortDataJson hands serialisation to JsonUtil.
 */
package com.evredor.ball.utils.cha;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evredor.ball.utils.JsonUtil;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the strings that the payment channels sign. Keys are taken in ascending (ASCII) order;
 * sortData and sortDataValue leave out entries whose value is null or empty, so a field the
 * gateway does not send never enters the string. Each caller appends its key in its own format.
 */
public class SignUtil {

    /**
     * "k1=v1&k2=v2..." over the non-empty entries, keys in ascending order.
     */
    public static String sortData(Map<String, ?> data) {
        StringBuilder sb = new StringBuilder();
        // String natural order compares UTF-16 code units, so uppercase keys sort first ("Amount"
        // before "amount"); a null key makes TreeMap throw NullPointerException.
        for (Map.Entry<String, ?> e : new TreeMap<String, Object>(data).entrySet()) {
            // Values are tested and appended through toString(), so a number 0 is kept while an
            // empty string is skipped.
            if (isEmpty(e.getValue())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * The same "k1=v1&k2=v2..." string with suffix appended as it is ("" signs the pairs alone).
     */
    public static String sortData(Map<String, String> data, String suffix) {
        return sortData(data) + suffix;
    }

    /**
     * The non-empty values alone, concatenated without separators in ascending key order.
     */
    public static String sortDataValue(Map<String, ?> data) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : new TreeMap<String, Object>(data).entrySet()) {
            // Example: {b:"2", a:"1", c:""} gives "12".
            if (!isEmpty(e.getValue())) {
                sb.append(e.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * Compact JSON of all entries (null values included) with the keys in ascending order.
     */
    public static String sortDataJson(Map<String, ?> data) {
        try {
            // Unlike the other methods, null and empty values are kept here and serialised as they
            // are.
            return JsonUtil.toJson(new TreeMap<String, Object>(data));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot serialize sign data", e);
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
