/*
 * Works out a request's client address from proxy headers, falling back to the socket peer.
 */
package com.evredor.ball.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class IpUtil {

    /**
     * The client address: the last entry of X-Forwarded-For, else X-Real-IP, else the socket's
     * remote address. Blank and "unknown" header values are skipped.
     */
    public static String getIpAddress(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwarded)) {
            String[] parts = forwarded.split(",");
            // Scanning from the end takes the entry added by the nearest proxy. For a header "x,
            // y, unknown", unknown is skipped and y returned.
            for (int i = parts.length - 1; i >= 0; i--) {
                String ip = parts[i].trim();
                if (!ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
                    return ip;
                }
            }
        }
        String realIp = request.getHeader("X-Real-IP");
        if (StringUtils.isNotBlank(realIp) && !"unknown".equalsIgnoreCase(realIp.trim())) {
            return realIp.trim();
        }
        // Reached when neither header gives a value; behind a proxy this is the proxy's own
        // address.
        return request.getRemoteAddr();
    }
}
