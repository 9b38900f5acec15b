package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.telemetry.TelemetryInterceptor;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

@Controller
public class MonitorController
{

	private static final Logger logger = LoggerFactory.getLogger( MonitorController.class );



    @RequestMapping(value="/v1/heartbeat", method=RequestMethod.GET)
    @ResponseBody
    public String heartbeat()
    {
        // Constant reply. Nothing about the database or other services is checked.
        return "OK";
    }

    @RequestMapping(value="/v1/buildVersion", method=RequestMethod.GET)
    @ResponseBody
    public String version()
    {
        logger.debug( "The build version is [13.1.220 Fri May  9 16:49:08 UTC 2025] " );
        return  "13.1.220 Fri May  9 16:49:08 UTC 2025";
    }

    @RequestMapping(value="/v1/csrf", method=RequestMethod.POST)
    @ResponseBody
    public String csrf(HttpServletRequest request)
    {
    	String token = request.getParameter( "_csrf" );
    	
    	// The token is HTML-escaped before it is echoed, so markup in the parameter comes back as
    	// text.
    	return "Valid csrf " + HtmlUtils.htmlEscape(token);
    }
    

    @GetMapping(value="/v1/telemetryStats", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public String getRequestStatsList() {
        // The stats string is returned as-is and declared as JSON.
        return TelemetryInterceptor.getRequestStats();
        
        
    }

}
