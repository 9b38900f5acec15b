/*
 * Turns two exception types thrown from subclass controllers into JSON error bodies through
 * FEManager. An ExceptionView keeps its own HTTP code. A NVoipRuntimeException always yields 500,
 * with its id and message in the body.
 */
package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.db.exception.JSONRuntime;
import com.syratec.voiceAPIService.db.exception.NVoipRuntimeException;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;

public class BaseController {
	@ExceptionHandler(value = ExceptionView.class)
	public @ResponseBody
	String handleUncaughtException(ExceptionView exceptionModel,
			WebRequest request, HttpServletResponse response) {
		response.setHeader("Content-Type", "application/json");
		// The status comes from the exception itself, and the same code is echoed in the
		// ResponseView body.
		response.setStatus(exceptionModel.getHttpErrorCode());
		return FEManager.instance().parseJson(
				new ResponseView(exceptionModel.getHttpErrorCode(),
						exceptionModel.getHttpErrorMessage(),
						exceptionModel.getErrorMessage()));
	}
	
	@ExceptionHandler(value = NVoipRuntimeException.class)
	public @ResponseBody String handleUncaughtException(NVoipRuntimeException exceptionModel, WebRequest request,
			HttpServletResponse response) {
		response.setHeader("Content-Type", "application/json");
		// The status is a fixed 500 whatever the exception's id is; the id appears only in the
		// JSONRuntime body.
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		
		return FEManager.instance().parseJson(
				new JSONRuntime(exceptionModel.getId(),
						exceptionModel.getMessageException()));
		
	}
}
