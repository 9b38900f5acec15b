/*
 * Servlet filter that gives every request's logging context a random rtid for the length of the
 * filter chain and clears that context afterwards.
 */
package com.syratec.voiceAPIService.controller;

import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.MDC;

public class MDCFilter implements Filter {

    public void init(FilterConfig filterConfig) throws ServletException {

    }

    public void destroy() {

    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // %08X prints the int as eight uppercase hex digits; for example 255 gives rand:000000FF
        // and -1 gives rand:FFFFFFFF.
        MDC.put("rtid", String.format("rand:%08X", ThreadLocalRandom.current().nextInt()));
        try {
            filterChain.doFilter(request, response);
        } finally {
            // Runs even when the chain throws, and removes every MDC key on this thread,
            // controller-set ones included, so a reused thread starts clean.
            MDC.clear();
        }
    }
}
