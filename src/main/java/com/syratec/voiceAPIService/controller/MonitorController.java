package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.telemetry.TelemetryInterceptor;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

@Controller
public class MonitorController {
    
    /** The logger. */
    private static final Logger logger = LoggerFactory.getLogger(MonitorController.class);
    
    /**
     * Instantiates a new monitor controller.
     */
    public MonitorController() {
        super();        
    }
    
    /**
     * Heartbeat check.
     *
     * @return A HTTP 200 -"OK"
     */
    @RequestMapping(value = "/v1/heartbeat", method = RequestMethod.GET)
    @ResponseBody
    public String heartbeat() {
        return "OK";
    }
    
    /**
     * Gets the build version.
     *
     * @return A HTTP 200 - the build version
     */
    @RequestMapping(value = "/v1/buildVersion", method = RequestMethod.GET)
    @ResponseBody
    public String version() {
        // The logged text and the returned value are separate literals, so change both together or
        // the log and the response will disagree.
        logger.debug("The build version is [13.1.240 Fri Jul 11 15:55:01 UTC 2025] ");
        return "13.1.240 Fri Jul 11 15:55:01 UTC 2025";
    }
    
    /**
     * Echoes the csrf token of a request that passed the csrf check.
     *
     * @return A HTTP 200 - Valid csrf token
     */
    @RequestMapping(value = "/v1/csrf", method = RequestMethod.POST)
    @ResponseBody
    public String csrf(HttpServletRequest request) {
        String csrfToken = request.getParameter("_csrf");
        // A token sent only in the header passed the check the same way.
        if (csrfToken == null) {
            csrfToken = request.getHeader("X-CSRF-TOKEN");
        }
        // The token is HTML-escaped before it is echoed, so markup in it comes back as text.
        return "Valid csrf " + HtmlUtils.htmlEscape(csrfToken);
    }

    /**
     * Gets the telemetry request stats.
     *
     * @return A JSON with telemetry request stats
     */
    @GetMapping(value = "/v1/telemetryStats", produces = "application/json")
    public @ResponseBody String getRequestStatsList() {
        // The returned string is written as-is with an application/json content type, so it must
        // already be JSON text.
        return TelemetryInterceptor.getRequestStats();
    }    
}
