/*
 * Buffers request bodies so they can be read more than once. shouldNotFilter picks which requests
 * qualify, and doFilterInternal swaps in a BodyRequest that copies the whole body once. Every
 * later getInputStream or getReader call on it starts again at the first byte. Requests that are
 * skipped pass through unwrapped, with their usual single-read stream.
 */
package com.evredor.ball.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * AdminOperRequestInterceptor logs the body of admin requests through getReader before the
 * controller binds it (@RequestBody), so on /ball/** and /test/** a body that is not form data is
 * held in memory and each read gets it from the start.
 */
@Component
public class RereadableBodyFilter extends OncePerRequestFilter {

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Strips the context path so the match works under any deployment; with context /app, the
        // URI /app/ball/list becomes /ball/list.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        String type = request.getContentType() == null ? "" : request.getContentType().toLowerCase();
        // The container reads form and multipart bodies for getParameter and file parts, and
        // copying their stream away would leave those empty, so they stay unwrapped. A missing
        // content type counts as "" and is wrapped.
        return !(path.startsWith("/ball/") || path.startsWith("/test/"))
                || type.startsWith("application/x-www-form-urlencoded") || type.startsWith("multipart/");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        chain.doFilter(new BodyRequest(request), response);
    }

    private static class BodyRequest extends HttpServletRequestWrapper {
        private final byte[] body;

        BodyRequest(HttpServletRequest request) throws IOException {
            super(request);
            // Reads the original stream to its end once, here, so from this point only the copy
            // holds the body.
            body = StreamUtils.copyToByteArray(request.getInputStream());
        }

        @Override
        public ServletInputStream getInputStream() {
            // A fresh stream per call is what makes rereading work: each reader starts at offset 0
            // and does not move the others.
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public int read() {
                    return in.read();
                }

                @Override
                public boolean isFinished() {
                    // Reports finished once every byte has been read; an empty body is finished at
                    // once.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener listener) {
                    // Asynchronous reading through a listener is not offered, so callers must read
                    // in blocking mode.
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public BufferedReader getReader() {
            // Decodes with the request's declared encoding, or UTF-8 when none is given; an
            // unknown encoding name makes Charset.forName throw.
            Charset charset = getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(getCharacterEncoding());
            return new BufferedReader(new InputStreamReader(getInputStream(), charset));
        }
    }
}
