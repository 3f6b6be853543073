package com.unimtx.model;

import com.unimtx.UniClient;
import com.unimtx.UniException;
import com.unimtx.UniResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the unimtx SMS SDK's message: recipient, signature and text, sent with the
 * "sms.message.send" action to the endpoint configured on Uni.
 */
public class UniMessage {

    private final Map<String, Object> data = new LinkedHashMap<>();

    public static UniMessage buildMessage() {
        return new UniMessage();
    }

    public UniMessage setTo(String to) {
        data.put("to", to);
        return this;
    }

    public UniMessage setSignature(String signature) {
        data.put("signature", signature);
        return this;
    }

    public UniMessage setContent(String content) {
        data.put("content", content);
        return this;
    }

    public UniResponse send() throws UniException {
        return UniClient.request("sms.message.send", data);
    }
}
