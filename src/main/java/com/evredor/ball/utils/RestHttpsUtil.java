/*
 * Sends one POST per call through the injected RestTemplate and returns the response body as text.
 * The body shape is chosen from the media type, so the template's converters write either form
 * data or single values. Error statuses come back as their bodies, so callers parse a gateway's
 * answer the same way on success and on failure.
 */
package com.evredor.ball.utils;

import java.net.SocketTimeoutException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Posts parameter maps to payment gateways and SMS hosts through the shared RestTemplate.
 */
@Component
public class RestHttpsUtil {

    @Autowired
    private RestTemplate restTemplate;

    /**
     * Sends params with the given content type: form and multipart types send the map as it is,
     * any other type (such as JSON) sends its first value per key. Returns the response body,
     * also when the host answers with an error status. A timeout reaches the caller as the
     * RestTemplate's ResourceAccessException.
     */
    public String doPost(String url, MultiValueMap<String, Object> params, MediaType mediaType) throws SocketTimeoutException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(mediaType);
        // MediaType.includes ignores parameters, so form-urlencoded;charset=UTF-8 still sends the
        // full map; a key holding [a, b] sends both values as form data but only a under JSON.
        Object body = MediaType.APPLICATION_FORM_URLENCODED.includes(mediaType)
                || MediaType.MULTIPART_FORM_DATA.includes(mediaType)
                ? params : params.toSingleValueMap();
        try {
            return restTemplate.postForEntity(url, new HttpEntity<>(body, headers), String.class).getBody();
        } catch (HttpStatusCodeException e) {
            // Only HttpStatusCodeException (4xx and 5xx replies) is caught; connection failures
            // pass through to the caller.
            return e.getResponseBodyAsString();
        }
    }
}
